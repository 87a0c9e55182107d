/*
 * Runs after JBoss start-up and adds to debtorcode and creditorcode the rows of v_debtorcode and
 * v_creditorcode whose (AIType, id) pair the target lacks, sending both inserts and a row count
 * query in one batch.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AITypeFix2 extends DataFixAdapter {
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

        // row_count() follows the creditorcode insert, so only the rows added to creditorcode are
        // counted in the returned value.
        sb.append(" select row_count() as ctn;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
