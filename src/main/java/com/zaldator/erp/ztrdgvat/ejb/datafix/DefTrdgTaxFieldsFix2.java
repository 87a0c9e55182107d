/*
 * Restores tax fields saved in datafix_203617 by DefTrdgTaxFieldsFix, but only for headers with
 * vatPer 0 that have a footer or discount line with a positive vatPer and a taxAmt of 0. For each
 * module it first records the chosen headers' backup rows in datafix_203617_2. It then overwrites
 * each such header, all of its footer lines and all of its discount lines from the backup, all in
 * one SQL string sent in one call. datafix_203617 must already exist when this runs.
 */
package com.zaldator.erp.ztrdgvat.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;

import java.sql.SQLException;

public class DefTrdgTaxFieldsFix2 extends DataFixAdapter {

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

        for (String[] tables : moduleTables) {
            String mainTableName = tables[0];
            String footerTableName = tables[1];
            String discTableName = tables[2];

            sb = new StringBuilder();
            // The new table takes the backup's columns with no rows and is made only once; later
            // modules and reruns add to it.
            sb.append(" create table if not exists datafix_203617_2 ");
            sb.append(" as ");
            sb.append(" select a.* ");
            sb.append(" from datafix_203617 a ");
            sb.append(" where 1 = 2; ");

            if (!StringLib.isEmpty(mainTableName)) {
                sb.append(" insert into datafix_203617_2 ");
                sb.append(" select b.* ");
                sb.append(" from " + mainTableName + " a, datafix_203617 b");
                // Starting the condition with 1 = 2 lets each exists test be appended with or;
                // with neither a footer nor a discount table, the condition stays false and no
                // header is picked.
                sb.append(" where a.id = b.id and b.tableName = '" + mainTableName + "' and a.vatPer = 0 and (1 = 2 ");
                if (!StringLib.isEmpty(footerTableName)) {
                    // Example: a header with vatPer 0 and a footer line with vatPer 7 and taxAmt 0
                    // is picked; if every line with a positive vatPer has tax, it is not.
                    sb.append(" or exists (select null from " + footerTableName + " x where a.id = x.hId and x.vatPer > 0 and x.taxAmt = 0) ");
                }
                if (!StringLib.isEmpty(discTableName)) {
                    sb.append(" or exists (select null from " + discTableName + " x where a.id = x.hId and x.vatPer > 0 and x.taxAmt = 0) ");
                }
                sb.append(" )");
                // The not-in filter keeps a header that is already picked from being added twice
                // on a rerun.
                sb.append(" and (b.tableName, b.id) not in(select x.tableName, x.id from datafix_203617_2 x);");

                if (!StringLib.isEmpty(mainTableName)) {
                    sb.append(" update " + mainTableName + " a, datafix_203617 b ");
                    sb.append(" set a.preTaxTtlAmt = b.preTaxTtlAmt, a.preTaxTtlCharge = b.preTaxTtlCharge, a.preTaxTtlDisc = b.preTaxTtlDisc, a.preTaxAmt = b.preTaxAmt, a.preTaxDomAmt = b.preTaxDomAmt, a.taxAmt = b.taxAmt, a.taxDomAmt = b.taxDomAmt");
                    sb.append(" where a.id = b.id");
                    sb.append(" and b.tableName = '" + mainTableName + "'");
                    // Only headers listed in datafix_203617_2 are restored, matched on table name
                    // and id, so rows of other tables with the same id are ignored.
                    sb.append(" and ('" + mainTableName + "', a.id) in (select x.tableName, x.id from datafix_203617_2 x);");
                }
                if (!StringLib.isEmpty(footerTableName)) {
                    sb.append(" update " + footerTableName + " a, datafix_203617 b ");
                    sb.append(" set a.preTaxUp = b.preTaxUp, a.preTaxAmt = b.preTaxAmt, a.preTaxDomAmt = b.preTaxDomAmt, a.taxAmt = b.taxAmt, a.taxDomAmt = b.taxDomAmt, a.taxCodeId = b.taxCodeId ");
                    sb.append(" where a.id = b.id");
                    sb.append(" and b.tableName = '" + footerTableName + "'");
                    // Footer and discount lines are picked through their header's id in hId, so
                    // every line of a picked header gets its saved values back, whatever its own
                    // vatPer.
                    sb.append(" and ('" + mainTableName + "', a.hId) in (select x.tableName, x.id from datafix_203617_2 x);");
                }
                if (!StringLib.isEmpty(discTableName)) {
                    sb.append(" update " + discTableName + " a, datafix_203617 b ");
                    sb.append(" set a.preTaxAmt = b.preTaxAmt, a.preTaxDomAmt = b.preTaxDomAmt, a.taxAmt = b.taxAmt, a.taxDomAmt = b.taxDomAmt, a.taxCodeId = b.taxCodeId ");
                    sb.append(" where a.id = b.id");
                    sb.append(" and b.tableName = '" + discTableName + "'");
                    sb.append(" and ('" + mainTableName + "', a.hId) in (select x.tableName, x.id from datafix_203617_2 x);");
                }
            }
            try {
                // The insert comes before the updates in the same string, so the updates see this
                // module's newly picked headers.
                count += CawDs.runUpdate(sb.toString());
            } catch (SQLException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        return count;
    }
}
