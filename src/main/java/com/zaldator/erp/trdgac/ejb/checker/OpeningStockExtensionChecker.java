/*
 * Rejects a save before it is written when the inventory module applies to the record's business
 * entity and the main row's iniDate is earlier than its tDate, pointing the error at the iniDate
 * field.
 */
package com.zaldator.erp.trdgac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.Date;

public class OpeningStockExtensionChecker {
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public CheckMsg clearRecId(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		// Main data is read at row 1, the single header row of the entity.
		long beId = mainData.getLong(1, "beId");
		
		if (TradeUtil.checkInventoryModule(beId, entity.getModuleType())) {
			Date tDate = (Date) mainData.getValue(1, "tDate");
			Date iniDate = (Date) mainData.getValue(1, "iniDate");
			
			// Only a strictly earlier iniDate fails: equal dates pass, while an iniDate one day
			// before tDate returns the error.
			if(iniDate.before(tDate)) {
				CheckMsg iniDateError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
				iniDateError.setInfo_desc(CawGlobal.getMess("ce01_ac.iniDateInvalid"));
				// The locator names the main table and iniDate column so the message can be
				// attached to that field.
				iniDateError.getLocators().add(new MsgLocator(entity.getMainTableName(), "iniDate"));
				
				return iniDateError;
			}
		}
		
		// Returning null tells the check framework this rule found nothing to report.
		return null;
	}
}
