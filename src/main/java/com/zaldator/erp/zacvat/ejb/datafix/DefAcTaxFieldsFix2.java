/*
 * Restores part of the snapshot saved in datafix_203617, so that table must already exist. For
 * each table pair it collects the saved header rows into datafix_203617_2, choosing headers that
 * now have vatPer 0 but own a line with vatPer above 0 and zero taxAmt. It then copies the saved
 * pre-tax, tax and domestic amounts back onto those headers and all their lines, plus the lines'
 * tax codes.
 */
package com.zaldator.erp.zacvat.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;

import java.sql.SQLException;

public class DefAcTaxFieldsFix2 extends DataFixAdapter {
    private String[][] moduleTables = {{"mainartran", "artrant"},
            {"mainaptran", "aptrant"}};

    public int run() {
        int count = 0;
        StringBuilder sb = new StringBuilder();

        for (String[] tables : moduleTables) {
            String mainTableName = tables[0];
            String footerTableName = tables[1];

            sb = new StringBuilder();
            sb.append(" create table if not exists datafix_203617_2 ");
            sb.append(" as ");
            sb.append(" select a.* ");
            sb.append(" from datafix_203617 a ");
            sb.append(" where 1 = 2; ");

            if (!StringLib.isEmpty(mainTableName)) {
                sb.append(" insert into datafix_203617_2 ");
                sb.append(" select b.* ");
                sb.append(" from " + mainTableName + " a, datafix_203617 b");
                // The 1 = 2 seed keeps the bracketed condition false unless the exists clause is
                // appended, so with no line table no header is selected.
                sb.append(" where a.id = b.id and b.tableName = '" + mainTableName + "' and a.vatPer = 0 and (1 = 2 ");
                if (!StringLib.isEmpty(footerTableName)) {
                    sb.append(" or exists (select null from " + footerTableName + " x where a.id = x.hId and x.vatPer > 0 and x.taxAmt = 0) ");
                }
                sb.append(" )");
                // Ids already listed are skipped, so a rerun adds no duplicates.
                sb.append(" and (b.tableName, b.id) not in(select x.tableName, x.id from datafix_203617_2 x);");

                if (!StringLib.isEmpty(mainTableName)) {
                    sb.append(" update " + mainTableName + " a, datafix_203617 b ");
                    sb.append(" set a.preTaxAmt = b.preTaxAmt, a.preTaxDomAmt = b.preTaxDomAmt, a.taxAmt = b.taxAmt, a.taxDomAmt = b.taxDomAmt");
                    sb.append(" where a.id = b.id");
                    sb.append(" and b.tableName = '" + mainTableName + "'");
                    sb.append(" and ('" + mainTableName + "', a.id) in (select x.tableName, x.id from datafix_203617_2 x);");
                }
                if (!StringLib.isEmpty(footerTableName)) {
                    sb.append(" update " + footerTableName + " a, datafix_203617 b ");
                    sb.append(" set a.preTaxAmt = b.preTaxAmt, a.preTaxDomAmt = b.preTaxDomAmt, a.taxAmt = b.taxAmt, a.taxDomAmt = b.taxDomAmt, a.taxCodeId = b.taxCodeId ");
                    sb.append(" where a.id = b.id");
                    sb.append(" and b.tableName = '" + footerTableName + "'");
                    // Lines are matched to their saved rows by their own id, but are chosen by
                    // their header's id being in the selected list.
                    sb.append(" and ('" + mainTableName + "', a.hId) in (select x.tableName, x.id from datafix_203617_2 x);");
                }
            }


            try {
                count += CawDs.runUpdate(sb.toString());
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        return count;
    }
}
