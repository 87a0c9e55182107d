/*
 * Creates and removes the accounting voucher records behind a reRate entity. While saving, the
 * entity is sent as JSON to the journal-generation EJB, and the SQL it returns is queued on the
 * parameter's after-SQL list. After a save that came from BPM, the status and lock flag are copied
 * onto the matching maint row. Before a delete, a del_voucher call is queued. The three methods
 * share no state, and each takes beId and the transaction id from row 1 of the main table.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.GenJlLocal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class ReRateChecker {

    /**
     * An empty returned list means success. Each CheckMsg item in the EJB result is an error, and
     * any other item is turned into a SQL string. For example, a result of [sql1, msg, sql2]
     * returns [msg, failGenError], and sql1 and sql2 are still queued.
     */
    @EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE)
    public  List<CheckMsg> generateReRateVoucher(SeSaveParam param, Connection conn) {
        List<CheckMsg> msgs = ListLib.newList();
        List<String> genReRateSql = ListLib.newList();
        String moduleName = param.getModule();
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        String entityString = JSON.toJSONString(entity);

        long beId = mainData.getLong(1, "beId");
        long sTranId = mainData.getLong(1, "id");

        CheckMsg failGenError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.failGenVoucher"));
        failGenError.setInfo_desc(CawGlobal.getMess("ce01_ac.failGenVoucher"));

        GenJlLocal genJL = FinanceCheckerUtil.getGenJlEJB();
        boolean isSuccess = true;
        if (genJL != null) {
            Object genJLSqlResult = genJL.getGenJLSql(beId, sTranId, moduleName, entityString);
            // If the result is not an ArrayList, such as null, nothing is queued and isSuccess
            // stays true, so the save proceeds with no error.
            if (genJLSqlResult instanceof ArrayList) {
                for (Object item : (ArrayList) genJLSqlResult) {
                    if (item instanceof CheckMsg) {
                        msgs.add((CheckMsg) item);
                        isSuccess = false;
                    } else {
                        genReRateSql.add(ConvertLib.toString(item));
                    }
                }
            }
        }else{
            // A missing journal-generation EJB counts as a failure, and the save gets the generic
            // failGenVoucher message.
            isSuccess = false;
        }

        if (!isSuccess){
            msgs.add(failGenError);
        }
        // The generated statements go to the parameter's after-SQL list rather than being run
        // here, even when errors were also collected.
        if (genReRateSql.size() > 0) {
            param.getSqlAfter().addAll(genReRateSql);
        }

        return msgs;
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg updateVoucherStatus(SeSaveParam param){
        // Runs only when the save passed and the JSON parameters hold from_bpm set to true. The
        // containsKey test comes first, so getBoolean is only reached for a key that is present.
        if (param.isPass() && param.getJsonParam().containsKey("from_bpm") && param.getJsonParam().getBoolean("from_bpm")) {
            SqlTable maint = param.getSqlEntity().getMainData();
            StringBuffer sb = new StringBuffer();
            sb.append(" update maint a ");
            // Single quotes in the status are doubled so the value stays inside the SQL string
            // literal. String.valueOf turns a null status into the text null.
            sb.append(" set a.status = '" + String.valueOf(maint.getString(1, "status")).replace("'", "''") + "'");
            sb.append("\t, a.locked = " + maint.getBoolean(1, "locked"));
            // The revision is bumped on the database row itself, so it counts each of these
            // updates.
            sb.append("\t, a.iRev = a.iRev + 1");
            sb.append(" where a.beId = " + maint.getLong(1, "beId"));
            sb.append("   and a.sTranId = " + maint.getLong(1, "id"));
            // Limits the update to the maint row for this module's transaction; the other rate
            // checker filters on 'reRateNon'.
            sb.append("   and a.ce01Module = 'reRate'");
            CawDs.getSqlResult(sb.toString());
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 200)
    public CheckMsg deleteVoucher(SeDeleteParam param){
        CheckMsg msg = null;
        String moduleName = param.getModule();
        SqlEntity entity = null;

        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        if (curdEao == null) {
            CawLog.error("SqlEntityEAOLocal is null");
            return null;
        }

        // Load data for delete
        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(param.getEntityId());
        entity = curdEao.loadEntity(readParam);
        // A record that cannot be loaded returns null, so the delete continues without queuing a
        // voucher removal.
        if (entity == null) {
            return msg;
        }

        SqlTable mainData = entity.getMainData();
        long beId = mainData.getLong(1, "beId");
        long sTranId = mainData.getLong(1, "id");
        // A zero beId, a zero id or an empty module name gives a FAILED_DELETE message instead.
        // For example, beId 5, id 120 and module reRate queue "CALL del_voucher(5, 120,
        // 'reRate');".
        if (beId != 0 && sTranId != 0 && !"".equals(moduleName)) {
            String deleteSql = "CALL del_voucher(" + beId + ", " + sTranId + ", '" + moduleName + "');";
            param.getSqlAfter().add(deleteSql);
        } else {
            msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_ac.failDeleteVoucher"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_ac.failDeleteVoucher"));
        }

        return msg;
    }
}
