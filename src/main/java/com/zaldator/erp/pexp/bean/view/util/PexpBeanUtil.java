/*
 * Works out a module record's lock-date (frozen) state and publishes it as controller variables.
 * For a main record with a nonzero id, it reads the module entity when none is passed in, lets
 * LockDateDecorator add lock-date fields, and checks the entity with LockDateUtil. A returned
 * message marks the record frozen and supplies frozentypeId and maxFrozenDate. Each pexppat
 * installment due on or before that date is flagged isFrozen. It then sets the variables and
 * disables the toolbar's delete button when the record is frozen.
 */
package com.zaldator.erp.pexp.bean.view.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.decorator.LockDateDecorator;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.util.LockDateUtil;

import java.util.Date;

/**
 * This utility class for EXPENSE views
 */
public class PexpBeanUtil {
	/**
  	 *  檢查鎖定日期, 並標記 pexppat 中已凍結的分期
	 *
   	 * @param beId 會計機構
  	 * @param module 模塊名稱
  	 * @param mainData 模塊主表
   	 * @param moduleEntity 模塊資料容器 (可爲 null)
   	 */ 

	public static void chkPexpLockDate(long beId, String module, SqlTable mainData, SqlEntity moduleEntity) {
    	// These defaults are published unchanged when there is no main data, the id is 0, or no
    	// check message is returned.
    	long frozentypeId = 0L;
		Date maxFrozenDate = DateLib.getEmptyTime();
		Date maxDepretFrozenDate = DateLib.getEmptyTime();
		boolean isFrozen = false;
		if (mainData != null && mainData.getLong(1, "id") != 0){
			if (moduleEntity == null) moduleEntity = MacBeanUtil.readModuleEntity(module, mainData.getLong(1, "id"));
			if (moduleEntity != null) {
				// The entity is passed as the only parameter, so each decorator receives it as
				// params[0] and adds its lock-date fields before the check.
				MacBeanUtil.getController().notifyDecorator(LockDateDecorator.class, (decorator, params) -> {
					decorator.appendLockDateFields((SqlEntity)params[0]);
				}, moduleEntity);
				CheckMsg msg = LockDateUtil.checkEntity(module, moduleEntity, null);
				if (msg != null) {
					isFrozen = true;
					JSONObject jsonStr =JSON.parseObject(msg.getJsonStr());
					if (jsonStr != null) {
						frozentypeId = jsonStr.getLong("frozentypeId");
						maxFrozenDate = jsonStr.getDate("maxFrozenDate");
						// Installments are compared against the same date as the record lock.
						maxDepretFrozenDate = maxFrozenDate;
					}
				}
			}

			// If the entity could not be read, moduleEntity is still null here and the
			// installments are skipped.
			if (moduleEntity != null) {
				SqlTable pexppat = moduleEntity.getData("pexppat");
				for (int i: pexppat) {
					// compareTo returns 0 for equal dates, so an installment due exactly on the
					// lock date counts as frozen. Every row is rewritten, so a stale true flag is
					// cleared.
					if (maxDepretFrozenDate.compareTo((Date)pexppat.getValue(i, "cpDate")) >= 0)
						pexppat.setValue(i, "isFrozen", true);
					else pexppat.setValue(i, "isFrozen", false);
				}
			}
		}

		Module chkModule = CawGlobal.getModule(module);
		// The frozen display is only enabled when the module's metadata exists and reports
		// isUseBe.
		MacBeanUtil.getController().setVariable("isShowFrozen", chkModule != null && chkModule.isUseBe());
    	MacBeanUtil.getController().setVariable("isFrozen", isFrozen);
    	MacBeanUtil.getController().setVariable("frozentypeId", frozentypeId);
    	MacBeanUtil.getController().setVariable("maxFrozenDate", maxFrozenDate);
		MacBeanUtil.getController().setVariable("maxDepretFrozenDate", maxDepretFrozenDate);
		ToolbarStatus ts = (ToolbarStatus) MacBeanUtil.getController().getVariable("ToolbarStatus");
		// The flag is combined with OR, so a delete button that is already disabled stays
		// disabled. The "ToolbarStatus" variable must be set.
		ts.getDelete().setDisable(isFrozen || ts.getDelete().isDisable());
    }
}
