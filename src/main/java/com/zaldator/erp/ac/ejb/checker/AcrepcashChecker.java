/*
 * Two before-save hooks for a cash report layout, neither of which returns a message or blocks the
 * save. The first rebuilds position lists for the acrepcasht detail rows and the acrepcashtitle
 * rows through FinanceUtil. The second stamps every acrepcasht row with the cash set id found for
 * the main record's coaSetId.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.ExtDataChecker;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.ac.share.util.FinanceUtil;

import java.util.List;

public class AcrepcashChecker {

	/**
	 * Update the position lists of the detail and title columns.
	 *
	 * @param param
	 * @return List<CheckMsg>
	 */
	@EntityCheck(range = CheckRange.BEFORE,type = CheckType.SAVE)
	public List<CheckMsg> checkEntityValue(SeSaveParam param) {
		// Position lists are rebuilt only when the extension check applies or the save is a batch
		// update.
		if (ExtDataChecker.runExtCheck(param) || ExtDataChecker.isBatchUpdate(param)) {
			SqlEntity entity = param.getSqlEntity();
			SqlTable acrepcasht = entity.getData("acrepcasht");
			// Title positions are derived from the detail table first. The udf positions then use
			// both the detail and title tables.
			FinanceUtil.updateCashTitlePositionList(acrepcasht);

			SqlTable acrepcashtitle = entity.getData("acrepcashtitle");
			FinanceUtil.updateCashUdfPositionList(acrepcasht,acrepcashtitle);
		}
		return null;
	}

	/**
	 * Set cashSetId of the detail rows from the cash set of the coaSetId
	 *
	 * @param param
	 * @return List<CheckMsg>
	 */
	@EntityCheck(range = CheckRange.BEFORE,type = CheckType.SAVE)
	public List<CheckMsg> updateEntityData(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable acrepcasht = entity.getData("acrepcasht");
		long coaSetId = entity.getMainData().getLong(1, "coaSetId");
		long cashSetId = 0;
		// Only the first returned id is used. If no cash set exists for the coaSetId, cashSetId
		// stays 0 and 0 is written to every detail row.
		SqlTable cashSet = CawDs.getSqlResult("select id from cashset where coaSetId =  " + coaSetId);
		if (cashSet != null && cashSet.size() > 0 ) {
			cashSetId = cashSet.getLong(1, "id");
		}
		for (int i : acrepcasht) {
			acrepcasht.setValue(i, "cashSetId", cashSetId);
		}
		return null;
	}
}
