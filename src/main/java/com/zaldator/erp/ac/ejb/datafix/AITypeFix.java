/*
 * After JBoss start-up, copies into debtorcode and creditorcode each row of v_debtorcode and
 * v_creditorcode whose (AIType, id) pair is not yet in the target table. Both inserts and a count
 * query go to CawDs.getSqlResult as one batch.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AITypeFix extends DataFixAdapter {
    @Override
    public DataFix.RangeType getRange(){
        return DataFix.RangeType.After_Jboss_StartUp;
    }

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" insert into debtorcode(beId, AIType, AITypeMess, id, `code`, `desc`) ");
        sb.append(" select beId, AIType, AITypeMess, id, `code`, `desc` ");
        sb.append(" from v_debtorcode ");
        sb.append(" where (AIType, id) not in (select x.AIType, x.id from debtorcode x); ");

        sb.append(" insert into creditorcode(beId, AIType, AITypeMess, id, `code`, `desc`) ");
        sb.append(" select beId, AIType, AITypeMess, id, `code`, `desc` ");
        sb.append(" from v_creditorcode ");
        sb.append(" where (AIType, id) not in (select x.AIType, x.id from creditorcode x); ");

        // MySQL row_count() reports only the statement just before it, so the number read here is
        // the rows inserted into creditorcode.
        sb.append(" select row_count() as ctn;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            // SqlTable rows are read from index 1, so this takes ctn from the single result row,
            // or 0 is returned when no table comes back.
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
