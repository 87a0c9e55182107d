/*
 * Keeps a VAT row handler in step with built-in query definitions whose struct flag is false.
 * After a read, the handler class is added to the query's query_handler table; before a save, it
 * is taken out again. Both checks call one routine with a remove flag. A query qualifies when its
 * first output table whose data-dictionary columns include vatPer and preTaxTtlAmt is one of ten
 * mapped document tables, and its output codes include all six domestic and report total, charge
 * and discount columns.
 */
package com.zaldator.erp.ztrdgvat.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;

import java.util.HashMap;
import java.util.Map;

public class TrdgVatEbiQueryChecker {

    /**
     * The handler class name is this prefix plus the mapped document name plus one suffix; e.g.
     * maintap with a domFooterAmt output gives the PurchaseInvoice name ending in
     * ComReportQueryRowHandler.
     */
    public static final String comHandlerPrefix = "com.zaldator.erp.ztrdgvat.share.handler.TrdgVat";
    public static final String comHandlerSuffix = "ComQueryRowHandler";
    public static final String comReportHandlerSuffix = "ComReportQueryRowHandler";

    /**
     * After a read, appends the handler row if it is missing.
     */
    @EntityCheck(checkOrder = 1, range = CheckRange.AFTER, type = CheckType.READ)
    public CheckMsg addVenderDataGuard(SeReadParam param) {
        SqlEntity se = param.getSqlEntity();
        addVenrnpDataGuard(se, false);
        return null;
    }

    /**
     * Before a save, deletes that handler row, so the row added on read is not stored with the
     * definition.
     */
    @EntityCheck(checkOrder = 1, range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg removeVenderDataGuard(SeSaveParam param) {
        SqlEntity se = param.getSqlEntity();
        addVenrnpDataGuard(se, true);
        return null;
    }

    // adds (or removes) the vat row handler of built-in queries on vat-enabled document tables
    private void addVenrnpDataGuard(SqlEntity se, boolean remove){

        // Maps a document table name to the document name placed inside the handler class name;
        // tables outside this map never get a handler.
        Map<String, String> matchMap = new HashMap<>();
        matchMap.put("mainso","SalesOrder");
        matchMap.put("mainpo","PurchaseOrder");
        matchMap.put("mainqu","SalesQuotation");
        matchMap.put("maindn","DeliveryNote");
        matchMap.put("mainsret","SalesReturn");
        matchMap.put("maintar","SalesInvoice");
        matchMap.put("mainvqu","PurchaseQuotation");
        matchMap.put("mainan","GoodsReceiptNote");
        matchMap.put("mainpret","PurchaseReturn");
        matchMap.put("maintap","PurchaseInvoice");

        if (se != null) {
            boolean hasCheckKey = false;
            boolean hasDomTtlAmt = false;
            boolean hasReportTtlAmt = false;
            boolean hasDomTtlCharge = false;
            boolean hasReportTtlCharge = false;
            boolean hasDomTtlDisc = false;
            boolean hasReportTtlDisc = false;
            boolean hasFooterAmt = false;
            // Both flags are read from row 1 of the main table.
            boolean isSimple = se.getMainData().getBoolean(1, "struct");
            boolean isBuildIn = se.getMainData().getBoolean(1, "buildIn");
            String vatTableName = "";
            if (!isSimple && isBuildIn) {
                SqlTable query_output = se.getData("query_output");
                // Only the first output table that has both columns is chosen; later tables are
                // not checked.
                for (int i = 1; i <= query_output.size(); i++) {
                    String tableName = query_output.getString(i, "tableName");
                    DdTable ddTable = CawGlobal.getDDTable(tableName);
                    if (ddTable != null) {
                        Map<String, DdColumn> cols = ddTable.getColumn();
                        if (cols != null && cols.containsKey("vatPer") && cols.containsKey("preTaxTtlAmt")) {
                            hasCheckKey = true;
                            vatTableName = tableName;
                            break;
                        }
                    }
                }
                // Each flag records that an output code is present, in any row and order.
                for (int i = 1; i <= query_output.size(); i++) {
                    String code = query_output.getString(i, "code");
                    switch (code) {
                        case "domTtlAmt":
                            hasDomTtlAmt = true;
                            break;
                        case "reportTtlAmt":
                            hasReportTtlAmt = true;
                            break;
                        case "domTtlCharge":
                            hasDomTtlCharge = true;
                            break;
                        case "reportTtlCharge":
                            hasReportTtlCharge = true;
                            break;
                        case "domTtlDisc":
                            hasDomTtlDisc = true;
                            break;
                        case "reportTtlDisc":
                            hasReportTtlDisc = true;
                            break;
                        case "domFooterAmt":
                            hasFooterAmt = true;
                            break;
                    }
                }
                // domFooterAmt is not required; it only picks the report suffix over the plain
                // one.
                boolean colExist = hasDomTtlAmt && hasReportTtlAmt && hasDomTtlCharge && hasReportTtlCharge && hasDomTtlDisc && hasReportTtlDisc;
                if (hasCheckKey && colExist && !vatTableName.equals("") && matchMap.containsKey(vatTableName)) {
                    SqlTable query_handler = se.getData("query_handler");
                    String handlerName =  comHandlerPrefix + matchMap.get(vatTableName) + (hasFooterAmt ? comReportHandlerSuffix : comHandlerSuffix);
                    int existHandlerRow = -1;
                    // Matching is by exact class name, so a row that holds the other suffix is not
                    // found and is left as it is.
                    for (int i = 1; i <= query_handler.size(); i++) {
                        String className = query_handler.getString(i, "className");
                        if (handlerName.equals(className)) {
                            existHandlerRow = i;
                            break;
                        }
                    }
                    // Adding only when absent keeps repeated reads from stacking duplicate handler
                    // rows.
                    if (existHandlerRow < 0 && !remove) {
                        int i = query_handler.addRow();
                        query_handler.setString(i, "className", handlerName);
                    }
                    // Rows start at 1, so any found row is greater than 0, while -1 means not
                    // found.
                    if (existHandlerRow > 0 && remove) {
                        query_handler.deleteRow(existHandlerRow);
                    }
                }
            }
        }
    }
}
