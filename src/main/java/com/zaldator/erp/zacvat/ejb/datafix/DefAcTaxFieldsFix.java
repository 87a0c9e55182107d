/*
 * One-time data fix for the AR and AP transaction tables. It first saves the VAT amount fields
 * into datafix_203617, then, for each business entity, resets records whose vatPer is 0 so they
 * carry no tax. The snapshot and the resets for one header and line table pair are built into one
 * SQL script. The snapshot therefore runs before the updates and keeps the earlier values, which
 * DefAcTaxFieldsFix2 later restores from. The run returns the summed update counts.
 */
package com.zaldator.erp.zacvat.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;

import java.sql.SQLException;

public class DefAcTaxFieldsFix extends DataFixAdapter {
    /**
     * Each pair is a header table and its line table; lines link to their header through hId.
     */
    private String[][] moduleTables = {{"mainartran", "artrant"},
            {"mainaptran", "aptrant"}};

    public int run() {
        int count = 0;
        StringBuilder sb = new StringBuilder();

        // Business entities are dept rows flagged beDept = 1; each one gets its own update
        // statements below.
        sb.append("select id from dept where beDept = 1;");
        SqlTable beTable = CawDs.getResult(sb.toString());

        for (String[] tables : moduleTables) {
            String mainTableName = tables[0];
            String footerTableName = tables[1];

            sb = new StringBuilder();
            sb.append(" create table if not exists datafix_203617 ");
            sb.append(" as ");
            // The where 1 = 2 clause copies only the column layout, taken from the AR tables, with
            // tableName as char(100) and preTaxUp as a decimal; no rows are copied.
            sb.append(" select a.ce01Module, a.id, cast('' as char(100)) as tableName, a.preTaxAmt as preTaxTtlAmt, a.preTaxAmt as preTaxTtlCharge, a.preTaxAmt as preTaxTtlDisc, a.preTaxAmt, a.preTaxDomAmt, a.taxAmt, a.taxDomAmt ");
            sb.append(" , cast(0 as decimal(24, 8)) as preTaxUp, b.taxCodeId ");
            sb.append(" from mainartran a, artrant b ");
            sb.append(" where 1 = 2; ");

            if (!StringLib.isEmpty(mainTableName)) {
                sb.append(" insert into datafix_203617(ce01Module, id, tableName, preTaxTtlAmt, preTaxTtlCharge, preTaxTtlDisc, preTaxAmt, preTaxDomAmt, taxAmt, taxDomAmt, preTaxUp, taxCodeId) ");
                sb.append(" select a.ce01Module, a.id, '" + mainTableName + "', 0, 0, 0, a.preTaxAmt, a.preTaxDomAmt, a.taxAmt, a.taxDomAmt, 0, 0 ");
                sb.append(" from " + mainTableName + " a ");
                // The not-in test skips rows already saved for the same id and table, so a rerun
                // keeps the first snapshot instead of duplicating or overwriting it.
                sb.append(" where id > 0 and (a.id, '" + mainTableName + "') not in (select x.id, x.tableName from datafix_203617 x); ");
            }
            if (!StringLib.isEmpty(footerTableName)) {
                sb.append(" insert into datafix_203617(ce01Module, id, tableName, preTaxTtlAmt, preTaxTtlCharge, preTaxTtlDisc, preTaxAmt, preTaxDomAmt, taxAmt, taxDomAmt, preTaxUp, taxCodeId) ");
                sb.append(" select a.ce01Module, a.id, '" + footerTableName + "', 0, 0, 0, a.preTaxAmt, a.preTaxDomAmt, a.taxAmt, a.taxDomAmt, 0, a.taxCodeId ");
                sb.append(" from " + footerTableName + " a ");
                sb.append(" where id > 0 and (a.id, '" + footerTableName + "') not in (select x.id, x.tableName from datafix_203617 x); ");
            }

            // All statements for one table pair are sent in a single runUpdate. A failure prints
            // the stack trace and stops the fix with an exception.
            for (int row : beTable) {
                if (!StringLib.isEmpty(mainTableName)) {
                    sb.append(" update " + mainTableName + " a ");
                    // Header with vatPer 0: pre-tax becomes the gross amount and tax is cleared.
                    sb.append(" set a.preTaxAmt = a.amt, a.preTaxDomAmt = a.domAmt, a.taxAmt = 0, a.taxDomAmt = 0");
                    sb.append(" where a.beId = " + beTable.getLong(row, "id"));
                    sb.append(" and a.vatPer = 0;");
                }
                if (!StringLib.isEmpty(footerTableName)) {
                    sb.append(" update " + footerTableName + " a, " + mainTableName + " b ");
                    // A line is reset only where its own vatPer is 0 and its header belongs to
                    // this business entity; its tax code is cleared too.
                    sb.append(" set a.preTaxAmt = a.amt, a.preTaxDomAmt = a.domAmt, a.taxAmt = 0, a.taxDomAmt = 0, a.taxCodeId = 0 ");
                    sb.append(" where a.hId = b.id and a.vatPer = 0 and b.beId = " + beTable.getLong(row, "id") + ";");
                }
            }

            try {
                count += CawDs.runUpdate(sb.toString());
            } catch (SQLException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        return count;
    }
}
