/*
 * Recalculates header pre-tax totals for each VAT-using company, keeping a first-run copy of the
 * old amounts in datafix_206294_2. For every module entry and company, run saves unsaved header
 * rows, reads the headers with their rate, groups line and discount rows by header into indexed
 * tables, and appends one UPDATE per header to a module-wide buffer. After all companies are
 * handled, the buffer runs on one connection under a manual transaction. The backup table is
 * created before the loops because each insert writes into it.
 */
package com.zaldator.erp.ztrdgvat.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * The class keeps no state beyond the fixed module list; run does all the work.
 */
public class ZTrdgVatGstImplTwoDataFix2 extends DataFixAdapter {
    /**
     * Rows list header, line and discount/charge tables. An empty discount entry (mainaso,
     * mainasi) leaves discTable null, so discount and charge stay 0 for those headers.
     */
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
        StringBuilder sb;
        // Number of headers queued for update; it is pinned at -1 after any failure.
        int count = 0;


        //get VAT Company
        sb = new StringBuilder();
        // Only companies whose befile row has useVat = 1 are processed; none found means run
        // returns 0 with nothing updated.
        sb.append("select a.id from dept a, befile b");
        sb.append(" where a.id = b.beId and b.useVat = 1");
        SqlTable beTable = CawDs.getResult(sb.toString());


        sb = new StringBuilder();
        // Creates an empty table shaped like mainso's amount columns plus a char(100) tableName.
        // If it already exists, earlier saved rows stay.
        sb.append(" create table if not exists datafix_206294_2 ");
        sb.append(" as ");
        sb.append(" select a.ce01Module, a.id, a.beId, cast('' as char(100)) as tableName ");
        sb.append(" , a.preTaxTtlAmt, a.preTaxTtlCharge, a.preTaxTtlDisc, a.preTaxAmt, a.preTaxDomAmt, a.taxAmt, a.taxDomAmt ");
        sb.append(" from mainso a ");
        sb.append(" where 1 = 2; ");

        try {
            CawDs.runUpdate(sb.toString());
        } catch (SQLException sqle) {
            // The error is printed only; if the table is then missing, each insert below fails and
            // skips its company.
            sqle.printStackTrace();
        }

        //Loop All Table run update
        for (String[] tables : moduleTables) {
            // One upSql buffer per module, shared by every company and executed after the company
            // loop.
            String mainTableName = tables[0];
            String footerTableName = tables[1];
            String discTableName = tables[2];

            StringBuilder upSql = new StringBuilder();

            for (Iterator beIterator = beTable.iterator(); beIterator.hasNext(); ) {
                // beTable's iterator returns row numbers; the company id comes from getLong on
                // that row.
                Integer beIdObj = (Integer) beIterator.next();
                int beRow = beIdObj;

                // Company-specific decimal places for rounding every amount written below.
                int amtDecimal = MacUtil.getAmtDecimal(beTable.getLong(beRow, "id"));

                if (!StringLib.isEmpty(mainTableName)) {
                    sb = new StringBuilder();
                    // Copies the header's amounts before the update. Excluding pairs already
                    // present in (id, tableName) means only the first run's values are saved. A
                    // failed insert triggers continue, so that company gets no update for this
                    // module.
                    sb.append(" insert into datafix_206294_2(ce01Module, id, beId, tableName, preTaxTtlAmt, preTaxTtlCharge, preTaxTtlDisc, preTaxAmt, preTaxDomAmt, taxAmt, taxDomAmt) ");
                    sb.append(" select a.ce01Module, a.id, a.beId, '" + mainTableName + "', a.preTaxTtlAmt, a.preTaxTtlCharge, a.preTaxTtlDisc, a.preTaxAmt, a.preTaxDomAmt, a.taxAmt, a.taxDomAmt ");
                    sb.append(" from " + mainTableName + " a ");
                    sb.append(" where id > 0 and (a.id, '" + mainTableName + "') not in (select x.id, x.tableName from datafix_206294_2 x) ");
                    sb.append(" and beId = " + beTable.getLong(beRow, "id"));
                    try {
                        CawDs.runUpdate(sb.toString());
                    } catch (SQLException sqle) {
                        sqle.printStackTrace();
                        continue;
                    }
                }

                SqlTable mainTable = null;
                SqlTable footerTable = null;
                SqlTable discTable = null;

                TableStaticIndexAdapter footerIndex = null;
                TableStaticIndexAdapter discIndex = null;

                if (!StringLib.isEmpty(mainTableName)) {
                    StringBuilder getSql = new StringBuilder();
                    // Loads id, beId and rate; rate turns the recomputed pre-tax amount into the
                    // domestic amount.
                    getSql.append("select id, beId, rate from " + mainTableName);
                    getSql.append(" where beId = " + beTable.getLong(beRow, "id") + ";");
                    mainTable = CawDs.getResult(getSql.toString());
                }
                if (!StringLib.isEmpty(footerTableName)) {
                    StringBuilder getSql = new StringBuilder();
                    // Per-header total of line pre-tax amounts, grouped by company and hId.
                    getSql.append(" select beId, hId, sum(taxAmt) as taxAmt, sum(preTaxAmt) as preTaxAmt");
                    getSql.append(" from " + footerTableName);
                    getSql.append(" where beId = " + beTable.getLong(beRow, "id"));
                    getSql.append(" group by beId, hId");
                    getSql.append(";");

                    footerTable = CawDs.getResult(getSql.toString());

                    // The index key beId^.^hId matches the key built from a header's beId and id;
                    // action() must run before seek.
                    footerIndex = new TableStaticIndexAdapter(footerTable) {
                        @Override
                        public String getIndexKey() {
                            return src.getLong(srcRow, "beId") + "^.^" + src.getLong(srcRow, "hId");
                        }
                    };
                    footerIndex.action();
                }
                if (!StringLib.isEmpty(discTableName)) {
                    StringBuilder getSql = new StringBuilder();
                    getSql.append(" select beId, hId, sum(taxAmt) as taxAmt");
                    // Splits pre-tax amounts by c_d into discount and charge sums; rows with other
                    // c_d values are counted in neither.
                    getSql.append(", sum(case when c_d = 'discount' then preTaxAmt else 0 end) as preTaxDisc");
                    getSql.append(", sum(case when c_d = 'charge' then preTaxAmt else 0 end) as preTaxCharge");
                    getSql.append(" from " + discTableName);
                    getSql.append(" where beId = " + beTable.getLong(beRow, "id"));
                    getSql.append(" group by beId, hId");
                    getSql.append(";");
                    discTable = CawDs.getResult(getSql.toString());

                    discIndex = new TableStaticIndexAdapter(discTable) {
                        @Override
                        public String getIndexKey() {
                            return src.getLong(srcRow, "beId") + "^.^" + src.getLong(srcRow, "hId");
                        }
                    };
                    discIndex.action();
                }

                // Each header starts from zero totals, so one without matching rows is written
                // with zeros.
                if (mainTable != null && mainTable.size() > 0) {
                    for (Iterator mainIterator = mainTable.iterator(); mainIterator.hasNext(); ) {
                        Integer mainRowObj = (Integer) mainIterator.next();
                        int mainRow = mainRowObj;

                        double ttlPreTaxAmt = 0.0;
                        double ttlPreTaxCharge = 0.0;
                        double ttlPreTaxDisc = 0.0;

                        if (footerTable != null && footerIndex != null) {
                            int seekRow = footerIndex.seek(mainTable.getLong(mainRow, "beId") + "^.^"
                                    + mainTable.getLong(mainRow, "id"));
                            // seek gives a positive row only on a match; otherwise the amount
                            // stays 0.
                            if (seekRow > 0) {
                                ttlPreTaxAmt += footerTable.getDouble(seekRow, "preTaxAmt");
                            }
                        }
                        if (discTable != null && discIndex != null) {
                            int seekRow = discIndex.seek(mainTable.getLong(mainRow, "beId") + "^.^"
                                    + mainTable.getLong(mainRow, "id"));
                            if (seekRow > 0) {
                                ttlPreTaxDisc += discTable.getDouble(seekRow, "preTaxDisc");
                                ttlPreTaxCharge += discTable.getDouble(seekRow, "preTaxCharge");
                            }
                        }

                        upSql.append(" update " + mainTableName);
                        upSql.append(" set preTaxTtlAmt = " + MathLib.round(ttlPreTaxAmt, amtDecimal));
                        upSql.append(", preTaxTtlDisc = " + MathLib.round(ttlPreTaxDisc, amtDecimal));
                        upSql.append(", preTaxTtlCharge = " + MathLib.round(ttlPreTaxCharge, amtDecimal));
                        upSql.append(", preTaxAmt = " + MathLib.round(ttlPreTaxAmt + ttlPreTaxCharge - ttlPreTaxDisc, amtDecimal));
                        upSql.append(", preTaxDomAmt = " + MathLib.round((ttlPreTaxAmt + ttlPreTaxCharge - ttlPreTaxDisc)
                                * mainTable.getDouble(mainRow, "rate"), amtDecimal));
                        upSql.append(" where id = " + mainTable.getLong(mainRow, "id"));
                        upSql.append(";\n");
                        // Counting stops once count is -1, so a failure in an earlier module is
                        // not hidden.
                        if (count >= 0) {
                            count++;
                        }
                    }
                }
            }

            //make Run Update
            if (upSql.length() > 0) {
                PreparedStatement updateStmt = null;
                Connection conn = null;
                try {
                    // Turning auto-commit off makes the module's whole buffer one transaction.
                    conn = CawDs.getConnection();
                    conn.setAutoCommit(false);

                    // The statement is prepared through CawDs with this connection passed in; the
                    // commit and rollback below act on that connection.
                    updateStmt = CawDs.prepareStatement_Conn(conn, upSql.toString());
                    updateStmt.execute();
                    updateStmt.close();
                    conn.commit();
                } catch (Exception e) {
                    CawLog.logException(e);
                    try {
                        // Rolls back only if a connection exists and auto-commit is off; a
                        // rollback error is logged and not rethrown.
                        if (conn != null && !conn.getAutoCommit()) {
                            conn.rollback();
                        }
                    } catch (Exception e1) {
                        CawLog.logException(e1);
                    }
                    // -1 marks failure; later modules still run, but count then stays at -1.
                    count = -1;
                } finally {
                    try {
                        // Closes the statement if an exception skipped the close in the try block.
                        if (updateStmt != null && !updateStmt.isClosed()) {
                            updateStmt.close();
                        }
                    } catch (Exception e) {
                        CawLog.logException(e);
                        count = -1;
                    }
                    // The connection is always released here; a failed close also marks the run
                    // with -1.
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (Exception e) {
                            CawLog.logException(e);
                            count = -1;
                        }
                    }
                }
            }

        }

        // Returns the number of queued updates, or -1 after a failure.
        return count;
    }
}
