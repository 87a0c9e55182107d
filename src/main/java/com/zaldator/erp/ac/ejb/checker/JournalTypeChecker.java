/*
 * Blocks deleting a journal type while any row in maintar or maintap still holds its id in
 * jlTypeId. The check runs before the delete with check order 10 and is marked as an action
 * breaker. It returns null to let the delete go ahead, or a foreign-key message that names a
 * referencing table.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.logging.CawLog;

public class JournalTypeChecker {
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 10, actionBreaker = true)
    public CheckMsg chkReferencedRecord(SeDeleteParam param){
        CheckMsg msg = null;
        //Get EAO
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        // Without the EAO the check cannot run, so it logs and returns null, which does not stop
        // the delete.
        if (curdEao == null) {
            CawLog.error("SqlEntityEAOLocal is null");
            return msg;
        }
        //Allow delete if module disabled
        if (AppManager.getApp("ce01_trdg") == null)
            return msg;
        //Load data for delete
        String moduleName = param.getModule();
        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(param.getEntityId());
        curdEao.loadEntity(readParam);

        // The union all query returns one row for each referencing record in either table, tagged
        // with the literal name of its source table. The entity id is appended as a bare number.
        StringBuffer sb = new StringBuffer();
        sb.append(" select jlTypeId, 'maintar' as tableName from ").append("maintar as a");
        sb.append(" where a.jlTypeId = ").append(param.getEntityId() + "");
        sb.append(" union all ");
        sb.append(" select jlTypeId, 'maintap' as tableName from ").append("maintap as a");
        sb.append(" where a.jlTypeId = ").append(param.getEntityId() + "");
        SqlTable data = CawDs.getSqlResult(sb.toString());
        // Only row 1's table name goes into the message. When both tables reference the id, the
        // union has no ORDER BY, so which table is named is not fixed.
        if (data != null && data.size() > 0) {
            msg = MacCheckerUtil.getFkMsg(param, data.getValueStr(1, "tableName"), "jlTypeId");
        }
        return msg;
    }
}
