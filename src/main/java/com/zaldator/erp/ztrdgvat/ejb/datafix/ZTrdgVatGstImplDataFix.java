/*
 * Recomputes derived amounts on trade documents for each business entity. On the header, preTaxAmt
 * is rebuilt from the totals and the domestic amounts from the exchange rate. On footer and
 * discount lines, the domestic tax and pre-tax amounts are scaled by each line's domAmt-to-amt
 * ratio. Each module's updates for all entities go in one SQL string and one call, and the
 * returned count adds up what those calls report. No backup is taken, and a failure ends the run,
 * leaving the modules already done changed.
 */
package com.zaldator.erp.ztrdgvat.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.sql.SQLException;

public class ZTrdgVatGstImplDataFix extends DataFixAdapter {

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
        sb.append("select id from dept where beDept = 1;");
        SqlTable beTable = CawDs.getResult(sb.toString());

        for (String[] tables : moduleTables) {
            String mainTableName = tables[0];
            String footerTableName = tables[1];
            String discTableName = tables[2];

            sb = new StringBuilder();
            for (int i : beTable) {
                int amtDecimal = MacUtil.getAmtDecimal(beTable.getLong(i, "id"));
                if (!StringLib.isEmpty(mainTableName)) {
                    sb.append(" update " + mainTableName);
                    // Example with 2 decimals: totals 100, discount 10 and charge 5 give a
                    // preTaxAmt of 95.00.
                    sb.append(" set preTaxAmt = round(preTaxTtlAmt - preTaxTtlDisc + preTaxTtlCharge, " + amtDecimal + ")");
                    sb.append(", preTaxDomAmt = round(preTaxAmt * rate, " + amtDecimal + ")");
                    sb.append(", taxDomAmt = round(taxAmt * rate, " + amtDecimal + ")");
                    sb.append(", domAmt = round(amt * rate, " + amtDecimal + ")");
                    sb.append(" where beId = " + beTable.getLong(i, "id"));
                    sb.append(";");
                }
                if (!StringLib.isEmpty(footerTableName)) {
                    sb.append(" update " + footerTableName);
                    // Lines are scaled by domAmt over amt: amt 200, domAmt 160 and taxAmt 14 give
                    // 14 * 160 / 200 = 11.2, stored as 11.20. When amt is 0 the divisor becomes 1,
                    // which avoids a division by zero.
                    sb.append(" set taxDomAmt = round(taxAmt * domAmt/(case when amt = 0 then 1 else amt end), " + amtDecimal + ")");
                    sb.append(", preTaxDomAmt = round(preTaxAmt * domAmt/(case when amt = 0 then 1 else amt end), " + amtDecimal + ")");
                    // Footer and discount rows are filtered on their own beId column rather than
                    // joined to the header.
                    sb.append(" where beId = " + beTable.getLong(i, "id"));
                    sb.append(";");
                }
                if (!StringLib.isEmpty(discTableName)) {
                    sb.append(" update " + discTableName);
                    sb.append(" set taxDomAmt = round(taxAmt * domAmt/(case when amt = 0 then 1 else amt end), " + amtDecimal + ")");
                    sb.append(", preTaxDomAmt = round(preTaxAmt * domAmt/(case when amt = 0 then 1 else amt end), " + amtDecimal + ")");
                    sb.append(" where beId = " + beTable.getLong(i, "id"));
                    sb.append(";");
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
