/*
 * Runs before a stock adjustment is saved: adjustData clears the cost on outgoing lines unless the
 * product is exactly costed, and checkGenK rejects a saved record that carries a moveFoId or
 * moveToId.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

public class StockAdjustChecker {

	/**
	 * Product info for all kt products is fetched in one query, keyed by an XML list of proId
	 * values. The costing column is stkMth when lot numbers are in use and stkMth2 otherwise.
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 100)
	public CheckMsg adjustData(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		long beId = entity.getMainData().getLong(1, "beId");

		SqlTable kt = entity.getData("kt");

		if (kt != null && kt.size() > 0) {
			SqlTable proInfo = StockCheckerUtil.excuteQuery("getProcoInfo", beId + "",
					MacXMLUtil.buildXmlString(kt, new String[] { "proId" }, new String[] { "proId" }));

			// outgoing lines clear their cost unless the product uses exact costing
			for (int i = 1; i <= kt.size(); i++) {
				// Only negative quantities are touched. A product missing from the query result,
				// or a null result, counts as not exact, so its up and amt become 0.
				if (kt.getDouble(i, "qty") < 0) {
					boolean exactCost = false;
					if (proInfo != null) {
						int rec = MacSqlTableLib.seek(proInfo, new String[] { "proId" }, kt, i);
						if (rec != -1) {
							if (TradeUtil.getUseLotno(beId)) {
								exactCost = "exact".equals(proInfo.getValue(rec, "stkMth"));
							} else {
								exactCost = "exact".equals(proInfo.getValue(rec, "stkMth2"));
							}
						}
					}

					if (!exactCost) {
						kt.setValue(i, "up", 0);
						kt.setValue(i, "amt", 0);
					}
				}
			}
		}
		return null;
	}
	
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 210)
	public CheckMsg checkGenK(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		// A record with id 0 always passes; one with a non-zero id and a non-zero moveFoId or
		// moveToId fails with the kWarning message.
		if(mainData.getLong(1, "id") != 0) {
			if(mainData.getLong(1, "moveFoId") != 0 || mainData.getLong(1, "moveToId") != 0) {
				CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_trdg.kWarning"));
				msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.kWarning"));
				return msg;
			}
		}
		return null;
	}
}
