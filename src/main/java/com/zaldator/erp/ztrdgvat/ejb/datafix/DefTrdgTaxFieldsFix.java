/*
 * Backs up the pre-tax and tax fields of each trade module's header, footer and discount tables
 * into one shared table. Then, for each business entity, it fills the pre-tax fields from the
 * plain amounts and zeroes the tax amounts on records whose vatPer is 0. Each module gets one SQL
 * string, with the backup statements ahead of the updates, sent in one call, so the copy is taken
 * before that module's values change. DefTrdgTaxFieldsFix2 reads the backup table datafix_203617
 * to restore some of these records. The returned count sums what each module's call reports.
 */
package com.zaldator.erp.ztrdgvat.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.sql.SQLException;

public class DefTrdgTaxFieldsFix extends DataFixAdapter {

    /**
     * Each row names a module's header, footer and discount tables in that order; an empty
     * discount name skips every statement for that table.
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
        int count = 0;
        StringBuilder sb = new StringBuilder();
        // Rows of dept with beDept = 1 are taken as the business entities; each one gets its own
        // updates, rounded to its own amount decimals.
        sb.append("select id from dept where beDept = 1;");
        SqlTable beTable = CawDs.getResult(sb.toString());

        for (String[] tables : moduleTables) {
            String mainTableName = tables[0];
            String footerTableName = tables[1];
            String discTableName = tables[2];

            sb = new StringBuilder();
            // The create uses mainso, sot and sodisc only for their column types, whatever the
            // current module. where 1 = 2 copies no rows, and if not exists means the table is
            // made on the first module and reused after that, including on a rerun.
            sb.append(" create table if not exists datafix_203617 ");
            sb.append(" as ");
            // tableName is cast to char(100) so the column can hold the table names inserted
            // below; the pair of id and table name identifies a row, since ids from different
            // tables can coincide.
            sb.append(" select a.ce01Module, a.id, cast('' as char(100)) as tableName, a.preTaxTtlAmt, a.preTaxTtlCharge, a.preTaxTtlDisc, a.preTaxAmt, a.preTaxDomAmt, a.taxAmt, a.taxDomAmt ");
            sb.append(" , b.preTaxUp, b.taxCodeId ");
            sb.append(" from mainso a, sot b, sodisc c ");
            sb.append(" where 1 = 2; ");

            //back up the current tax fields to datafix_203617, tableName tells main, footer or disc
            if (!StringLib.isEmpty(mainTableName)) {
                sb.append(" insert into datafix_203617(ce01Module, id, tableName, preTaxTtlAmt, preTaxTtlCharge, preTaxTtlDisc, preTaxAmt, preTaxDomAmt, taxAmt, taxDomAmt, preTaxUp, taxCodeId) ");
                // Header rows store 0 for preTaxUp and taxCodeId, which only the line tables
                // carry; footer and discount rows store 0 for the three header totals.
                sb.append(" select a.ce01Module, a.id, '" + mainTableName + "', a.preTaxTtlAmt, a.preTaxTtlCharge, a.preTaxTtlDisc, a.preTaxAmt, a.preTaxDomAmt, a.taxAmt, a.taxDomAmt, 0, 0 ");
                sb.append(" from " + mainTableName + " a ");
                // The (id, tableName) not-in filter keeps a rerun from adding a second copy, so
                // the first saved values stay the ones later restored.
                sb.append(" where id > 0 and (a.id, '" + mainTableName + "') not in (select x.id, x.tableName from datafix_203617 x); ");
            }
            if (!StringLib.isEmpty(footerTableName)) {
                sb.append(" insert into datafix_203617(ce01Module, id, tableName, preTaxTtlAmt, preTaxTtlCharge, preTaxTtlDisc, preTaxAmt, preTaxDomAmt, taxAmt, taxDomAmt, preTaxUp, taxCodeId) ");
                sb.append(" select a.ce01Module, a.id, '" + footerTableName + "', 0, 0, 0, a.preTaxAmt, a.preTaxDomAmt, a.taxAmt, a.taxDomAmt, a.preTaxUp, a.taxCodeId ");
                sb.append(" from " + footerTableName + " a ");
                sb.append(" where id > 0 and (a.id, '" + footerTableName + "') not in (select x.id, x.tableName from datafix_203617 x); ");
            }
            if (!StringLib.isEmpty(discTableName)) {
                sb.append(" insert into datafix_203617(ce01Module, id, tableName, preTaxTtlAmt, preTaxTtlCharge, preTaxTtlDisc, preTaxAmt, preTaxDomAmt, taxAmt, taxDomAmt, preTaxUp, taxCodeId) ");
                sb.append(" select a.ce01Module, a.id, '" + discTableName + "', 0, 0, 0, a.preTaxAmt, a.preTaxDomAmt, a.taxAmt, a.taxDomAmt, 0, a.taxCodeId ");
                sb.append(" from " + discTableName + " a ");
                sb.append(" where id > 0 and (a.id, '" + discTableName + "') not in (select x.id, x.tableName from datafix_203617 x); ");
            }

            //for records without VAT, copy the amounts to the pre-tax fields and clear the tax amounts
            for (int i : beTable) {
                int amtDecimal = MacUtil.getAmtDecimal(beTable.getLong(i, "id"));
                if (!StringLib.isEmpty(mainTableName)) {
                    sb.append(" update " + mainTableName + " a ");
                    // The domestic pre-tax amount is derived from the rate: amt 100 at rate 7.8
                    // with 2 decimals gives 780.00.
                    sb.append(" set a.preTaxTtlAmt = a.ttlAmt, a.preTaxTtlCharge = a.ttlCharge, a.preTaxTtlDisc = a.ttlDisc, a.preTaxAmt = a.amt, a.preTaxDomAmt = round(a.amt * a.rate, " + amtDecimal + "), a.taxAmt = 0, a.taxDomAmt = 0");
                    sb.append(" where a.beId = " + beTable.getLong(i, "id"));
                    sb.append(" and a.vatPer = 0;");
                }
                if (!StringLib.isEmpty(footerTableName)) {
                    // Footer and discount rows are joined to their header through hId to select
                    // the business entity, and they copy domAmt directly instead of recomputing it
                    // from a rate.
                    sb.append(" update " + footerTableName + " a, " + mainTableName + " b ");
                    sb.append(" set a.preTaxUp = a.up, a.preTaxAmt = a.amt, a.preTaxDomAmt = a.domAmt, a.taxAmt = 0, a.taxDomAmt = 0, a.taxCodeId = 0 ");
                    sb.append(" where a.hId = b.id and a.vatPer = 0 and b.beId = " + beTable.getLong(i, "id") + ";");
                }
                if (!StringLib.isEmpty(discTableName)) {
                    sb.append(" update " + discTableName + " a, " + mainTableName + " b ");
                    sb.append(" set a.preTaxAmt = a.amt, a.preTaxDomAmt = a.domAmt, a.taxAmt = 0, a.taxDomAmt = 0, a.taxCodeId = 0 ");
                    sb.append(" where a.hId = b.id and a.vatPer = 0 and b.beId = " + beTable.getLong(i, "id") + ";");
                }
            }

            // All statements for one module go in a single multi-statement call. A failure stops
            // the run with an exception, so no later module is touched and the failure is signalled.
            try {
                count += CawDs.runUpdate(sb.toString());
            } catch (SQLException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        // The total covers only the modules whose call returned, because an exception ends the run
        // before this point.
        return count;
    }
}
