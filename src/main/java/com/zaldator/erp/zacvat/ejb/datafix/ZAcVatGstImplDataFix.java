/*
 * Recomputes the domestic-currency VAT amounts for AR and AP headers and lines, for each business
 * entity, rounding to that entity's amount decimals. A table is updated only when its data
 * dictionary entry has both the preTaxDomAmt and taxDomAmt columns.
 */
package com.zaldator.erp.zacvat.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;

import java.sql.SQLException;

public class ZAcVatGstImplDataFix extends DataFixAdapter {
    private String[][] moduleTables = {{"mainartran", "artrant"},
            {"mainaptran", "aptrant"}};

    public int run() {
        int count = 0;
        StringBuilder sb = new StringBuilder();

        sb.append("select id from dept where beDept = 1;");
        SqlTable beTable = CawDs.getResult(sb.toString());

        for (String[] tables : moduleTables) {
            String mainTableName = tables[0];
            String footerTableName = tables[1];

            sb = new StringBuilder();
            for (int row : beTable) {
                // Decimal places differ per business entity, so each one gets its own update
                // statements.
                int amtDecimal = MacUtil.getAmtDecimal(beTable.getLong(row, "id"));
                if (!StringLib.isEmpty(mainTableName)) {
                    DdTable ddTable = CawGlobal.getDDTable(mainTableName);
                    if (ddTable != null
                            && ddTable.getColKeys().contains("preTaxDomAmt")
                            && ddTable.getColKeys().contains("taxDomAmt")) {
                        sb.append(" update " + mainTableName);
                        // Headers convert with their own rate: preTaxAmt 100 at rate 7.8 with 2
                        // decimals gives 780.00.
                        sb.append(" set preTaxDomAmt = round(preTaxAmt * rate, " + amtDecimal + ")");
                        sb.append(", taxDomAmt = round(taxAmt * rate, " + amtDecimal + ")");
                        sb.append(" where beId = " + beTable.getLong(row, "id"));
                        sb.append(";");
                    }
                }
                if (!StringLib.isEmpty(footerTableName)) {
                    DdTable ddTable = CawGlobal.getDDTable(footerTableName);
                    if (ddTable != null
                            && ddTable.getColKeys().contains("preTaxDomAmt")
                            && ddTable.getColKeys().contains("taxDomAmt")) {
                        sb.append(" update " + footerTableName);
                        // Lines convert by the ratio domAmt/amt instead of a rate: amt 200, domAmt
                        // 1560 and taxAmt 14 give taxDomAmt 109.20. When amt is 0 the divisor
                        // becomes 1, so the statement never divides by zero.
                        sb.append(" set taxDomAmt = round(taxAmt * domAmt/(case when amt = 0 then 1 else amt end), " + amtDecimal + ")");
                        sb.append(", preTaxDomAmt = round(preTaxAmt * domAmt/(case when amt = 0 then 1 else amt end), " + amtDecimal + ")");
                        sb.append(" where beId = " + beTable.getLong(row, "id"));
                        sb.append(";");
                    }
                }
            }

            try {
                // The statements for each table pair run as one batch; a failure stops the fix, so
                // that it runs again at the next start.
                count += CawDs.runUpdate(sb.toString());
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        return count;
    }
}
