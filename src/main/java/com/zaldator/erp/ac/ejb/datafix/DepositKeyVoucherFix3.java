/*
 * Repairs payReg and recReg source rows that still share one lot after rekeying. For each group of
 * accdfsource rows with the same type, header, lot and account, it reads the group's row ids and
 * the header's deposit register lines, both ordered by id, and gives the nth source row the nth
 * line's depositKey. Groups whose size differs from the number of deposit lines are logged and
 * left unchanged. run returns the total rows updated across all groups, and a failed update is
 * logged and skipped.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

import java.util.List;

public class DepositKeyVoucherFix3 extends DataFixAdapter {
    public int run() {
        int count = 0;

        StringBuilder sb = new StringBuilder();
        sb.append(" select tranType, tranId, lot, accId ");
        sb.append(" from accdfsource");
        sb.append(" where tranType in ('payReg', 'recReg')");
        sb.append(" group by tranType, tranId, lot, accId");
        // Only keys shared by more than one row are selected; a group of one already has its own
        // lot.
        sb.append(" having count(1) > 1");

        SqlTable chkTable = CawDs.getResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            String tranType;
            String lot;
            long tranId;
            long accId;
            for (int rec : chkTable) {
                tranType = chkTable.getString(rec, "tranType");
                lot = chkTable.getString(rec, "lot");
                tranId = chkTable.getLong(rec, "tranId");
                accId = chkTable.getLong(rec, "accId");

                // sb is replaced for each group, so every group sends its own two selects and at
                // most one update batch.
                sb = new StringBuilder();
                //count source
                sb.append(" select id ");
                sb.append(" from accdfsource");
                sb.append(" where tranType = '" + tranType + "'");
                sb.append(" and tranId = " + tranId);
                sb.append(" and lot = '" + lot + "'");
                sb.append(" and accId = " + accId);
                sb.append(" order by id");

                sb.append(" ; ");

                // count t
                sb.append(" select depositKey");
                // The register table is chosen by tranType, and any type other than payReg reads
                // recregt, which the outer filter limits to recReg.
                if ("payReg".equals(tranType)) {
                    sb.append(" from payregt");
                } else {
                    sb.append(" from recregt");
                }
                sb.append(" where hId = " + tranId);
                sb.append(" and settleType = 'deposit'");
                sb.append(" order by id");

                // Both selects run in one call, and the pairing below needs exactly two result
                // tables; any other result skips the group without a log entry.
                List<SqlTable> results = CawDs.getResults(sb.toString());
                if (results != null && results.size() == 2) {
                    SqlTable table1 = results.get(0);
                    SqlTable table2 = results.get(1);
                    // Rows are paired by position, so the counts must agree. For example, source
                    // ids 40 and 41 with register keys 'payReg_9_1' and 'payReg_9_2' give row 40
                    // the first key and row 41 the second.
                    if (table2.size() == table1.size()) {
                        sb = new StringBuilder();
                        for (int i : table1) {
                            sb.append(" update accdfsource");
                            sb.append(" set lot = '" + table2.getValueStr(i, "depositKey") + "'");
                            sb.append(" where id = " + table1.getLong(i, "id"));
                            sb.append(";");
                        }

                        try {
                            // Only successful updates add to count, so a group whose update throws
                            // adds nothing and the loop goes on.
                            count += CawDs.runUpdate(sb.toString());
                        } catch (Exception e) {
                            CawLog.logException(e);
                        }
                    } else {
                        CawLog.info("Error: tranType = " + tranType + ", tranId =" + tranId);
                    }
                }
            }
        }

        return count;
    }
}
