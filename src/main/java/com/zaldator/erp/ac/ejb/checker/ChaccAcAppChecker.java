/*
 * Before a chacc record is saved, refuses a change of curId when table t already holds rows for
 * this account with a different curId. On refusal, it also writes the stored curId back into the
 * submitted main data and returns a failing message located on curId.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

import java.util.List;

public class ChaccAcAppChecker {
    /**
     * Returns null for a non-save parameter or missing main data, and an empty list when the
     * record is new (id 0), has no currency (curId 0), or has no conflict. On a conflict it
     * returns a list holding one failing message.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10)
    public List<CheckMsg> checkFixedCurrencyDiffCur(SeCurdParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        if (!(param instanceof SeSaveParam))
            return null;
        SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
        SqlTable data = entity.getMainData();
        if (data == null)
            return null;
        long id = data.getLong(1, "id");
        long curId = data.getLong(1, "curId");
        boolean isUsedDifferentCur = false;
        CheckMsg msg = null;
        if(data == null || data.size() <= 0 || id == 0 || curId == 0)
            return msgs;
        isUsedDifferentCur = checkCurAccDiffCur(param.getModuleInfo(), id, curId);
        if (isUsedDifferentCur) {
            StringBuffer sb = new StringBuffer();
            sb.append("select curId from chacc as a");
            sb.append(" where a.id = ").append(id);
            // Re-reads the stored curId and writes it into the submitted row, replacing the edited
            // value, whenever the record is still found.
            SqlTable chaccInfo = CawDs.getSqlResult(sb.toString());
            if (chaccInfo != null && chaccInfo.size() > 0) {
                data.setLong(1, "curId", chaccInfo.getLong(1, "curId"));
            }
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.UsedDifferentCurDesc"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.UsedDifferentCur"));
            MsgLocator locator = new MsgLocator(entity.getMainTableName(), "curId");
            locator.setId(id);
            msg.getLocators().add(locator);
            msg.setPass(false);
            msgs.add(msg);
            return msgs;
        }
        return msgs;
    }

    /**
     * Returns true when any row in t has accId equal to id and a curId other than curId; for
     * example, id 12 and curId 3 give: select id from t as a where a.accId = 12 and a.curId != 3.
     */
    private boolean checkCurAccDiffCur(Module module,long id, long curId) {
        boolean isInvalid = false;
        // A nonzero id with curId 0 returns false without querying, matching the caller's guard.
        if (id != 0 && curId == 0)
            return isInvalid;
        StringBuffer sb = new StringBuffer();
        sb.append("select id from t as a");
        sb.append(" where a.accId = ").append(id);
        sb.append(" and a.curId != ").append(curId);
        SqlTable data = CawDs.getSqlResult(sb.toString());
        if (data != null && data.size() > 0)
            isInvalid = true;
        else
            isInvalid = false;
        return isInvalid;

    }
}
