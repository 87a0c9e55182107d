/*
 * Before an entity is saved, checks its cunit sub-table for duplicate unitId values through
 * ModuleCheckerUtil.checkDupTableField and returns that message.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

public class UnitChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDuplicated(SeCurdParam param) {
        // Other CRUD parameter types, and an absent or empty cunit table, yield null, which raises
        // no message.
        if (!(param instanceof SeSaveParam))
            return null;

        SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
        CheckMsg msg = null;
        SqlTable cunit = entity.getData("cunit");
        if (cunit != null && cunit.size() > 0) {
            msg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), cunit,"cunit", "unitId");
            return msg;
        }
        return msg;
    }

}
