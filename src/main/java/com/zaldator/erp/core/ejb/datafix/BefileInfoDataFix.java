/*
 * Creates a befileinfo row for each befile row with beId above 0 that has none yet, copying up to
 * four closing-status columns. The columns copied are those present in both the befileinfo
 * data-dictionary definition and the live befile table. It returns 0 when either lookup fails, and
 * otherwise the inserted-row count.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;

public class BefileInfoDataFix extends DataFixAdapter {

    @Override
    public int run() {
        // The 1 = 2 condition returns no rows; the result is used only to check which columns
        // befile has.
        String befileSql = "select * from befile where 1 = 2;";
        SqlTable beFile = CawDs.getSqlResult(befileSql);
        DdTable ddt = CawGlobal.getDDTable("befileinfo");
        // Without the befile result or the befileinfo definition, nothing is inserted.
        if(beFile == null || ddt == null) return 0;
        boolean hasCloseStock = ddt.getColumn().containsKey("closeStock");
        boolean hasCloseStockChkTime = ddt.getColumn().containsKey("closeStockChkTime");
        boolean hasCloseAccBal = ddt.getColumn().containsKey("closeAccBal");
        boolean hasCloseAccChkTime = ddt.getColumn().containsKey("closeAccChkTime");

        final StringBuilder sb = new StringBuilder();
        // Example: if only closeStock passes both checks, the statement becomes insert into
        // befileinfo(beId , closeStock ) select beId , closeStock from befile ...; if none pass,
        // only beId is copied.
        sb.append(" insert into befileinfo(beId");
        // Target columns are added only when both the befileinfo definition and befile have them.
        if(hasCloseStock && beFile.isFieldExist("closeStock")) sb.append(" , closeStock");
        if(hasCloseStockChkTime && beFile.isFieldExist("closeStockChkTime")) sb.append(" , closeStockChkTime");
        if(hasCloseAccBal && beFile.isFieldExist("closeAccBal")) sb.append(" , closeAccBal");
        if(hasCloseAccChkTime && beFile.isFieldExist("closeAccChkTime")) sb.append(" , closeAccChkTime");
        sb.append(" ) select beId ");
        // The source columns use the same checks as the target list, so the column counts
        // always match.
        if(hasCloseStock && beFile.isFieldExist("closeStock")) sb.append(" , closeStock");
        if(hasCloseStockChkTime && beFile.isFieldExist("closeStockChkTime")) sb.append(" , closeStockChkTime");
        if(hasCloseAccBal && beFile.isFieldExist("closeAccBal")) sb.append(" , closeAccBal");
        if(hasCloseAccChkTime && beFile.isFieldExist("closeAccChkTime")) sb.append(" , closeAccChkTime");
        // The not in subquery skips befile rows that already have a befileinfo row, so a rerun
        // inserts nothing new.
        sb.append(" from befile where beId > 0 and beId not in (select beId from befileinfo); ");
        sb.append(" select row_count() as ctn;");

        final SqlTable chkTable = CawDs.getSqlResult(sb.toString());

        if(chkTable != null && chkTable.size() > 0)
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));

        return 0;
    }
}
