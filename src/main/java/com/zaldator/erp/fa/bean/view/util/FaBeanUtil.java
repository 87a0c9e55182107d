package com.zaldator.erp.fa.bean.view.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.decorator.LockDateDecorator;
import com.zaldator.erp.core.share.util.LockDateUtil;
import com.zaldator.web.WebUtil;

import java.util.Date;

/**
 * Utilities for the fixed asset views.
 */
public class FaBeanUtil {

    /**
     * Checks the lock date of a saved fixed asset and marks the depreciation rows (fadepret) that
     * fall on or before the frozen depreciation date. The result goes to the view variables
     * isShowFrozen, isFrozen, frozentypeId, maxFrozenDate and maxDepretFrozenDate, and a frozen
     * record cannot be deleted.
     *
     * @param moduleEntity the record's entity, as the screen holds it; without one nothing is
     *                     frozen
     */
    public static void chkFixedAssetLockDate(long beId, String module, SqlTable mainData, SqlEntity moduleEntity) {
        long frozentypeId = 0L;
        Date maxFrozenDate = DateLib.getEmptyTime();
        Date maxDepretFrozenDate = DateLib.getEmptyTime();
        boolean isFrozen = false;
        ViewController controller = WebUtil.getViewController();
        if (mainData != null && mainData.getLong(1, "id") != 0) {
            if (moduleEntity != null) {
                controller.notifyDecorator(LockDateDecorator.class,
                        (decorator, params) -> decorator.appendLockDateFields((SqlEntity) params[0]),
                        new Object[]{moduleEntity});
                CheckMsg msg = LockDateUtil.checkEntity(module, moduleEntity, null);
                if (msg != null) {
                    isFrozen = true;
                    JSONObject jsonStr = JSON.parseObject(msg.getJsonStr());
                    if (jsonStr != null) {
                        frozentypeId = jsonStr.getLongValue("frozentypeId");
                        if (jsonStr.getDate("maxFrozenDate") != null) {
                            maxFrozenDate = jsonStr.getDate("maxFrozenDate");
                        }
                        // The depreciation rows have their own frozen date, as FaHandler reads it.
                        JSONObject fieldMaxDateList = jsonStr.getJSONObject("fieldMaxDateList");
                        if (fieldMaxDateList != null && fieldMaxDateList.containsKey("fadepret^v^tDate")) {
                            maxDepretFrozenDate = fieldMaxDateList.getDate("fadepret^v^tDate");
                        }
                    }
                }
                SqlTable fadepret = moduleEntity.getData("fadepret");
                if (fadepret != null) {
                    for (int i : fadepret) {
                        Date tDate = (Date) fadepret.getValue(i, "tDate");
                        fadepret.setValue(i, "isFrozen", tDate != null && maxDepretFrozenDate.compareTo(tDate) >= 0);
                    }
                }
            }
        }

        Module chkModule = CawGlobal.getModule(module);
        controller.setVariable("isShowFrozen", chkModule != null && chkModule.isUseBe());
        controller.setVariable("isFrozen", isFrozen);
        controller.setVariable("frozentypeId", frozentypeId);
        controller.setVariable("maxFrozenDate", maxFrozenDate);
        controller.setVariable("maxDepretFrozenDate", maxDepretFrozenDate);
        ToolbarStatus ts = (ToolbarStatus) controller.getVariable("ToolbarStatus");
        if (ts != null) {
            ts.getDelete().setDisable(isFrozen || ts.getDelete().isDisable());
        }
    }
}
