/*
 * For each business entity whose befile has useVat = 0, finds header rows whose preTaxAmt differs
 * from preTaxTtlAmt + preTaxTtlCharge - preTaxTtlDisc. It works out the corrected preTaxAmt and
 * preTaxDomAmt in Java and queues one update per row. Each module's queued updates run as one
 * statement string on a separate connection, inside its own transaction. The returned count is the
 * number of rows queued, or -1 once any database step has failed.
 */
package com.zaldator.erp.ztrdgvat.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class ZTrdgVatGstImplDataFix3 extends DataFixAdapter {

    private String[][] moduleTables = {
            {"mainso", "sot", "sodisc"},
            {"mainpo", "pot", "podisc"},
            {"mainqu", "qut", "qudisc"},
            {"maindn", "dnt", "dndisc"},
            {"mainsret", "srett", "sretdisc"},
            {"maintar", "art", "sidisc"},
            {"mainvqu", "vqut", "vqudisc"},
            {"mainan", "ant", "andisc"},
            {"mainpret", "prett", "pretdisc"},
            {"maintap", "apt", "pidisc"},
            {"mainaso", "asot", ""},
            {"mainasi", "asit", ""}
    };

    @Override
    public int run() {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("select a.id from dept a, befile b");
        // Only entities with a befile row marked useVat = 0 are touched; the join skips entities
        // that have no befile row.
        sb.append(" where a.id = b.beId and b.useVat = 0");
        SqlTable beTable = CawDs.getResult(sb.toString());

        for (String[] tables : moduleTables) {
            String mainTableName = tables[0];
            String footerTableName = tables[1];
            String discTableName = tables[2];

            StringBuilder upSql = new StringBuilder();

            for (int i : beTable) {
                int amtDecimal = MacUtil.getAmtDecimal(beTable.getLong(i, "id"));
                SqlTable mainTable = null;
                if (!StringLib.isEmpty(mainTableName)) {
                    StringBuilder getSql = new StringBuilder();
                    getSql.append("select id, preTaxTtlAmt, preTaxTtlCharge, preTaxTtlDisc");
                    getSql.append(", preTaxAmt, preTaxDomAmt, rate from " + mainTableName);
                    getSql.append(" where beId = " + beTable.getLong(i, "id"));
                    // Rows that already match the sum are not read, so a rerun only queues rows
                    // that still differ; the comparison is exact.
                    getSql.append(" and preTaxAmt != (preTaxTtlAmt + preTaxTtlCharge - preTaxTtlDisc)");
                    getSql.append(";");
                    mainTable = CawDs.getResult(getSql.toString());
                }

                // preTaxAmt = preTaxTtlAmt + preTaxTtlCharge - preTaxTtldisc
                if (mainTable != null && mainTable.size() > 0) {
                    for (int j : mainTable) {
                        double ttlPreTaxAmt = mainTable.getDouble(j, "preTaxTtlAmt");
                        double ttlPreTaxCharge = mainTable.getDouble(j, "preTaxTtlCharge");
                        double ttlPreTaxDisc = mainTable.getDouble(j, "preTaxTtlDisc");
                        // count rises once per queued row, not per row the database reports as
                        // changed; the guard is what stops it climbing back from -1.
                        if (count >= 0)
                            count ++;
                        upSql.append(" update " + mainTableName);
                        upSql.append(" set preTaxAmt = " + MathLib.round(ttlPreTaxAmt + ttlPreTaxCharge - ttlPreTaxDisc, amtDecimal));
                        // Example with 2 decimals: totals 100, charge 5 and discount 10 give
                        // 95.00, and at rate 1.2 the domestic amount is 114.00. preTaxDomAmt
                        // multiplies the unrounded sum by the rate, not the rounded preTaxAmt.
                        upSql.append(", preTaxDomAmt = " + MathLib.round(((ttlPreTaxAmt + ttlPreTaxCharge - ttlPreTaxDisc) * mainTable.getDouble(j, "rate")), amtDecimal));
                        upSql.append(" where id = " + mainTable.getLong(j, "id"));
                        upSql.append(";");
                        upSql.append("\n");
                    }
                }
            }

            // No connection is opened for a module with nothing to change.
            if (upSql.length() > 0) {
                Connection conn = null;
                PreparedStatement updateStmt = null;
                try {
                    conn = CawDs.getConnection();
                    // With autocommit off, every update for one module commits together or rolls
                    // back together. After a failure, later modules still run but the returned
                    // count stays -1.
                    conn.setAutoCommit(false);
                    updateStmt = conn.prepareStatement(upSql.toString());
                    updateStmt.execute();
                    // The statement is closed here on success; the finally block closes it only
                    // when execute failed before this line.
                    updateStmt.close();

                    conn.commit();
                } catch (Exception e) {
                    CawLog.logException(e);
                    count = -1;
                    try {
                        // Rollback is tried only once autocommit has been turned off, so a failure
                        // while getting the connection or switching autocommit skips it.
                        if (conn != null && !conn.getAutoCommit())
                            conn.rollback();
                    } catch (Exception e2) {
                        CawLog.logException(e2);
                    }
                } finally {
                    try {
                        if (updateStmt != null && !updateStmt.isClosed())
                            updateStmt.close();
                    } catch (Exception e2) {
                        CawLog.logException(e2);
                        // A failure while closing also sets -1, even after a successful commit.
                        count = -1;
                    }
                    try {
                        if (conn != null)
                            conn.close();
                    } catch (Exception e2) {
                        CawLog.logException(e2);
                        count = -1;
                    }
                }
            }
        }

        return count;
    }
}
