/*
 * Checks department records before they are saved or deleted. On save of a stored department, it
 * compares the incoming beDept flag with the stored row. Clearing the flag is refused while a
 * global setting exists for the entity, and setting it is refused while the department is
 * referenced by cnDeptId or by staff rows. Afterwards the deptship details are cleared whenever
 * beDept is false. A separate check tests deptship for defaults, and delete is refused while a
 * global setting exists.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;

public class DeptChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkSaveEntity(SeSaveParam param) {

        CheckMsg msg = null;
        SqlTable mainTable = param.getSqlEntity().getMainData();

        // An id of zero is treated as having no stored row, so the flag comparison is skipped.
        Long id = mainTable.getLong(1, "id");
        if (id != 0) {
            SqlTable savedDept = MacCheckerUtil.excuteQuery("dept", id);
            boolean beDept = mainTable.getBoolean(1, "beDept");
            boolean savedBeDept = savedDept.getBoolean(1, "beDept");
            // Only a change of the flag is checked; an unchanged flag passes.
            if (beDept != savedBeDept) {
                // Stored true, incoming false: the flag may only be cleared when no global setting
                // is returned for this entity.
                if (!beDept) {
                    if (MacUtil.getBeGlobalSetting(param.getEntityId()) != null) {
                        // The legal structure settings are using.
                        msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE, "");
                        msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxModify").replace("%xxxx%", CawGlobal.getMess("ce01_core.lawEntity")));
                        MsgLocator locator = new MsgLocator("dept", "beDept");
                        locator.setRow(1);
                        msg.getLocators().add(locator);
                    }
                }
                else {
                    // Stored false, incoming true: checkDeptUsed returns false when references
                    // exist, so this branch fires only for a department in use.
                    if (!checkDeptUsed(id)) {
                        // It is being used.
                        msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE, "");
                        msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxModify").replace("%xxxx%", CawGlobal.getMess("ce01_core.cnDept")));
                        MsgLocator locator = new MsgLocator("dept", "beDept");
                        locator.setRow(1);
                        msg.getLocators().add(locator);
                    }
                }
            }
        }

        // This runs even when a message was created above, and it uses the incoming flag.
        if (!mainTable.getBoolean(1, "beDept")) {
            // clear details
            param.getSqlEntity().getData("deptship").clear();
        }


        return msg;
    }

    /**
     * Returns true only when neither lookup finds a reference. For example, a cnDeptId count of 2
     * returns false without querying staff.
     */
    private boolean checkDeptUsed(Long id) {
        SqlTable tb = MacCheckerUtil.getQueryEJB().check_fk_data(id, "dept", "cnDeptId");
        if (tb != null) {
            // A null or empty result, or a count of zero, falls through to the staff lookup.
            if (tb.size() > 0 && tb.getValueNum(1, "ctn") > 0) {
                return false;
            }
        }

        // sum(1) gives the number of staff rows whose dept equals this id.
        tb = CawDs.getResult("select sum(1) as ctn from staff where dept = " + id);
        if (tb != null && tb.size() > 0 && tb.getDouble(1, "ctn") > 0) {
            return false;
        }

        return true;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> chkValue(SeSaveParam param) {

        SqlEntity entity = param.getSqlEntity();
        SqlTable deptship = entity.getData("deptship");

        List<CheckMsg> msgs = ListLib.newList();
        // The returned list replaces the empty one, so any messages come only from this call.
        msgs = MacCheckerUtil.chkExistDefault(msgs, deptship, "deptship");

        return msgs;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
    public CheckMsg checkDeleteEntity(SeDeleteParam param) {
        // No other condition is checked, so any global setting for the entity blocks the delete;
        // null means the delete passes.
        if (MacUtil.getBeGlobalSetting(param.getEntityId()) != null) {
            // The legal structure settings are using.
            CheckMsg msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE, CawGlobal.getMess("ce01_core.xxxxUsed").replace("%xxxx%",
                    CawGlobal.getMess("ce01_core.lawEntity")));
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxUsed").replace("%xxxx%", CawGlobal.getMess("ce01_core.lawEntity")));
            return msg;
        }

        return null;
    }
}
