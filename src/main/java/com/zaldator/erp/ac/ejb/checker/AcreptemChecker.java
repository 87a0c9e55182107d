/*
 * Two before-save hooks for a report template, neither of which returns a message. The first
 * rebuilds the acreptemt position list when the extension check applies or the save is a batch
 * update. The second copies the main record's coaSetId into every acreptemt detail row.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.ExtDataChecker;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.ac.share.util.FinanceUtil;

import java.util.List;

public class AcreptemChecker {

	/**
	 * Update the position list of the detail columns.
	 * @param param
	 * @return List<CheckMsg>
	 */
	@EntityCheck(range = CheckRange.BEFORE,type = CheckType.SAVE)
	public List<CheckMsg> checkEntityValue(SeSaveParam param) {
		// Positions are recomputed only when the extension check applies or the save is a batch
		// update.
		if (ExtDataChecker.runExtCheck(param) || ExtDataChecker.isBatchUpdate(param)) {
			SqlEntity entity = param.getSqlEntity();
			SqlTable acreptemt = entity.getData("acreptemt");
			FinanceUtil.updatePositionList(acreptemt);
		}
		return null;
	}

	/**
	 * Lock coaSetId
	 * @param param
	 * @return List<CheckMsg>
	 */
	@EntityCheck(range = CheckRange.BEFORE,type = CheckType.SAVE)
	public List<CheckMsg> updateEntityData(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable acreptemt = entity.getData("acreptemt");
		long coaSetId = entity.getMainData().getLong(1, "coaSetId");
		// Overwrites any coaSetId a detail row held, so all detail rows carry the header's value.
		for (int i : acreptemt) {
			acreptemt.setValue(i, "coaSetId", coaSetId);
		}
		return null;
	}
}
