/*
 * Rebuilds the pre-tax totals on document header tables for every company that uses VAT, after
 * saving each header's current amounts in a backup table. For each module row in moduleTables and
 * each such company, run copies header rows not yet saved into datafix_206294, loads the headers,
 * sums their line and discount rows through key indexes, and queues one UPDATE per header. A
 * module's queued statements then run together on one connection with auto-commit off, so they are
 * committed or rolled back as a unit. The backup table is created first because every insert
 * depends on it.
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
 * All work happens in run; the only state besides locals is the fixed list of module tables.
 */
public class ZTrdgVatGstImplTwoDataFix extends DataFixAdapter {
    /**
     * Each row names a header table, its line (footer) table and its discount/charge table, in
     * that order. An empty third entry, as for mainaso and mainasi, skips the discount query, so
     * those headers get zero discount and charge.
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
        // Counts queued header updates across all modules; once it is -1 it never rises again.
        int count = 0;


        //get VAT Company
        sb = new StringBuilder();
        // Company ids come from dept rows whose befile entry has useVat = 1; with no such company
        // nothing is queued and run returns 0.
        sb.append("select a.id from dept a, befile b");
        sb.append(" where a.id = b.beId and b.useVat = 1");
        SqlTable beTable = CawDs.getResult(sb.toString());


        sb = new StringBuilder();
        // The where 1 = 2 clause copies mainso's column layout with no rows, and tableName is cast
        // to char(100) so it can hold any header table name. Because of if not exists, a rerun
        // keeps the rows already saved.
        sb.append(" create table if not exists datafix_206294 ");
        sb.append(" as ");
        sb.append(" select a.ce01Module, a.id, a.beId, cast('' as char(100)) as tableName ");
        sb.append(" , a.preTaxTtlAmt, a.preTaxTtlCharge, a.preTaxTtlDisc, a.preTaxAmt, a.preTaxDomAmt, a.taxAmt, a.taxDomAmt ");
        sb.append(" from mainso a ");
        sb.append(" where 1 = 2; ");

        try {
            CawDs.runUpdate(sb.toString());
        } catch (SQLException sqle) {
            // A failure is only printed; if the table then does not exist, each insert below fails
            // and its continue skips that company.
            sqle.printStackTrace();
        }

        //Loop All Table run update
        for (String[] tables : moduleTables) {
            // upSql collects the updates of every company for this module and is sent once, after
            // the company loop.
            String mainTableName = tables[0];
            String footerTableName = tables[1];
            String discTableName = tables[2];

            StringBuilder upSql = new StringBuilder();

            for (Iterator beIterator = beTable.iterator(); beIterator.hasNext(); ) {
                // The iterator yields row positions in beTable, not company ids; the id is read
                // from that row.
                Integer beIdObj = (Integer) beIterator.next();
                int beRow = beIdObj;

                // Decimal places for this company's amounts, used for every rounding below.
                int amtDecimal = MacUtil.getAmtDecimal(beTable.getLong(beRow, "id"));

                if (!StringLib.isEmpty(mainTableName)) {
                    sb = new StringBuilder();
                    // Saves each header's amounts before they are overwritten. The not in test on
                    // (id, tableName) keeps only the first saved copy, so a second run does not
                    // replace the earlier values with already rebuilt ones. If the insert fails,
                    // continue skips this company for the module, so no update is queued for
                    // headers whose backup was not taken.
                    sb.append(" insert into datafix_206294(ce01Module, id, beId, tableName, preTaxTtlAmt, preTaxTtlCharge, preTaxTtlDisc, preTaxAmt, preTaxDomAmt, taxAmt, taxDomAmt) ");
                    sb.append(" select a.ce01Module, a.id, a.beId, '" + mainTableName + "', a.preTaxTtlAmt, a.preTaxTtlCharge, a.preTaxTtlDisc, a.preTaxAmt, a.preTaxDomAmt, a.taxAmt, a.taxDomAmt ");
                    sb.append(" from " + mainTableName + " a ");
                    sb.append(" where id > 0 and (a.id, '" + mainTableName + "') not in (select x.id, x.tableName from datafix_206294 x) ");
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
                    // rate is read so the domestic amount can be recomputed from the new pre-tax
                    // total.
                    getSql.append("select id, beId, rate from " + mainTableName);
                    getSql.append(" where beId = " + beTable.getLong(beRow, "id") + ";");
                    mainTable = CawDs.getResult(getSql.toString());
                }
                if (!StringLib.isEmpty(footerTableName)) {
                    StringBuilder getSql = new StringBuilder();
                    // Sums line pre-tax amounts per header; hId is matched against the header id
                    // below.
                    getSql.append(" select beId, hId, sum(taxAmt) as taxAmt, sum(preTaxAmt) as preTaxAmt");
                    getSql.append(" from " + footerTableName);
                    getSql.append(" where beId = " + beTable.getLong(beRow, "id"));
                    getSql.append(" group by beId, hId");
                    getSql.append(";");

                    footerTable = CawDs.getResult(getSql.toString());

                    // Keys rows as beId^.^hId, the same form built from each header's beId and id
                    // at seek time; action() builds the index and must run before any seek.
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
                    // Rows with c_d 'discount' feed preTaxDisc and rows with 'charge' feed
                    // preTaxCharge; any other c_d value adds to neither.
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

                // Totals restart at zero per header, so a header with no matching line or discount
                // rows is still updated, with zeros.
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
                            // Only a positive row counts as a match; otherwise the total stays 0.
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
                        // The guard stops counting after a failure, so -1 survives later modules.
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
                    // Auto-commit is off so the module's statements are committed together or
                    // rolled back together.
                    conn = CawDs.getConnection();
                    conn.setAutoCommit(false);

                    // The whole joined text is prepared and executed as one statement string.
                    updateStmt = conn.prepareStatement(upSql.toString());
                    updateStmt.execute();
                    updateStmt.close();
                    conn.commit();
                } catch (Exception e) {
                    CawLog.logException(e);
                    try {
                        // Rollback is tried only when a connection was obtained and auto-commit is
                        // off; a rollback error is logged and otherwise ignored.
                        if (conn != null && !conn.getAutoCommit()) {
                            conn.rollback();
                        }
                    } catch (Exception e1) {
                        CawLog.logException(e1);
                    }
                    // -1 marks failure; later modules still run but count stays at -1.
                    count = -1;
                } finally {
                    try {
                        // Closes the statement when the try block did not reach its own close, as
                        // after an execute failure.
                        if (updateStmt != null && !updateStmt.isClosed()) {
                            updateStmt.close();
                        }
                    } catch (Exception e) {
                        CawLog.logException(e);
                        count = -1;
                    }
                    // The connection is closed whether the module succeeded or not; a close error
                    // also sets -1.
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

        // Returns the number of queued updates, or -1 if any module's batch or cleanup failed.
        return count;
    }
}
