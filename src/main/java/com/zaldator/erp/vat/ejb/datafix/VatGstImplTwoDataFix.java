/*
 * Clears tax codes for business entities that use VAT but do not require a tax code. It reads the
 * beIds of befile rows with useVat = 1, requireTaxCode = 0 and a nonzero beId, and joins them into
 * a comma list for IN clauses. Tax code ids are then zeroed in betaxsetting, seriestaxsetting,
 * ventaxsetting and ventaxcond rows whose parent record has one of those beIds. Where a module is
 * separated by business entity, vatBeId is also zeroed across its setting table.
 */
package com.zaldator.erp.vat.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.erp.vat.share.util.VatUtil;

import java.sql.SQLException;

/**
 * 当befile.useVat=开vat且befile.requireTaxCode=不开requireTaxCode时，清空各vat module setting 的 tax code；
 * 若module按BE分开，另清空其 vatBeId。
 */

public class VatGstImplTwoDataFix extends DataFixAdapter {
    private boolean run;

    public VatGstImplTwoDataFix() {
        run = false;
    }

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append("select id, beId, useVat, requireTaxCode from befile where useVat = 1 and requireTaxCode = 0 and beId != 0;");
        SqlTable beTable = CawDs.getResult(sb.toString());

        StringBuilder upSql = new StringBuilder();
        if (beTable != null && beTable.size() > 0) {
            StringBuilder beStr = new StringBuilder();
            // Builds the IN list; for beIds 3 and 5 it becomes "3,5".
            for (int row : beTable) {
                if (beStr.length() > 0) {
                    beStr.append(",");
                }
                beStr.append(beTable.getLong(row, "beId"));
            }

            if (beStr.length() > 0) {
                // Setting rows are joined to their parent through hId and filtered by the parent's
                // beId, not its id.
                upSql.append(" update betaxsetting a inner join befile b on a.hId = b.id");
                upSql.append(" set a.supTaxCodeId = 0, a.purTaxCodeId = 0");
                upSql.append(" where b.beId in (" + beStr + ")");
                upSql.append(";");

                upSql.append(" update seriestaxsetting a inner join series b on a.hId = b.id");
                upSql.append(" set a.taxCodeId = 0");
                upSql.append(" where b.beId in (" + beStr + ")");
                upSql.append(";");

                upSql.append(" update ventaxsetting a inner join ven b on a.hId = b.id");
                upSql.append(" set a.taxCodeId = 0");
                upSql.append(" where b.beId in (" + beStr + ")");
                upSql.append(";");

                // Tax conditions on ven records are cleared along with ven's tax settings.
                upSql.append(" update ventaxcond a inner join ven b on a.hId = b.id");
                upSql.append(" set a.taxCodeId = 0");
                upSql.append(" where b.beId in (" + beStr + ")");
                upSql.append(";");

                if (VatUtil.isBESeparate("series")) {
                    // This update has no WHERE clause, so vatBeId becomes 0 on every
                    // seriestaxsetting row, whatever its business entity.
                    upSql.append(" update seriestaxsetting a");
                    upSql.append(" set a.vatBeId = 0");
                    upSql.append(";");
                }

                if (VatUtil.isBESeparate("ven")) {
                    // Likewise unfiltered: every ventaxsetting row gets vatBeId 0.
                    upSql.append(" update ventaxsetting a");
                    upSql.append(" set a.vatBeId = 0");
                    upSql.append(";");
                }

                try {
                    // All updates go as one multi-statement call, and its return value is what
                    // run() returns. A SQLException is rethrown as an unchecked exception.
                    return CawDs.runUpdate(upSql.toString());
                } catch (SQLException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
        }

        // Reached only when no befile row matches, so nothing is updated.
        return 0;
    }
}
