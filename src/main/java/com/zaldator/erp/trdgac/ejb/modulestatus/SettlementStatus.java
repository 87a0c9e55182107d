/*
 * Answers settlement-status questions for a sales ("oldso") or purchase ("po") order by querying
 * the invoice tables and the settlement register tables that match the type. notSettled and
 * partiallySettled look only at the first row of a left join between the order's invoice lines and
 * their settlement records. fullySettled first requires the inherited fullyBilled check to pass.
 * It then loads two result sets in one call, each invoice's amount and the summed settled amount
 * per invoice, and compares them invoice by invoice.
 */
package com.zaldator.erp.trdgac.ejb.modulestatus;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ejb.modulestatus.BillingStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettlementStatus extends BillingStatus {

    /**
     * Picks the sales-side table and field names by default and switches to the purchase-side
     * names for "po", then delegates to the six-argument overload.
     */
    public SqlTable getSettledTable(long beId, String tranType, long tranId) {
        // Any other transaction type yields null, which the status checks below read as false.
        if (!MacUtil.isIn(tranType, "oldso", "po")) {
            return null;
        }

        String shipOrderField = "soId";
        String invoiceTable = "art";
        String settledTable = "recregt";

        if (tranType.equals("po")) {
            shipOrderField = "poId";
            invoiceTable = "apt";
            settledTable = "payregt";
        }

        return getSettledTable(beId, tranType, tranId, shipOrderField, invoiceTable, settledTable);
    }

    public SqlTable getSettledTable(long beId, String tranType, long tranId,
                                    String shipOrderField, String invoiceTable, String settledTable) {
        // A null result here also makes notSettled and partiallySettled return false.
        if(StringLib.isEmpty(invoiceTable) || StringLib.isEmpty(settledTable)) {
            return null;
        }

        // Invoice lines of the order with their settlement records, settled ones first
        StringBuilder sb = new StringBuilder();
        // Invoice lines with no matching settlement record come back from the left join with recId
        // 0.
        sb.append(" select ifnull(a.id, 0) recId");
        sb.append(" from " + invoiceTable + " b");

        sb.append(" left outer join " + settledTable + " a");
        sb.append(" on a.settleType = 'invoice'");
        sb.append(" and a.sTranType = b.ce01Module");
        sb.append(" and a.sTranId = b.hId");

        sb.append(" where b.beId = " + beId);
        sb.append(" and b." + shipOrderField + " = " + tranId);

        // Because row 1 holds the largest recId, callers can check only that row. It is nonzero as
        // soon as any invoice line has a settlement record.
        sb.append(" order by 1 desc");

        return CawDs.getSqlResult(sb.toString());
    }


    /*
     * Get Status Methods
     */
    public boolean notSettled(long beId, String tranType, long tranId) {
        boolean retStatus = false;

        SqlTable chkTable = getSettledTable(beId, tranType, tranId);
        // An empty result returns false. For example, recIds [0, 0] give true, while [12, 0] give
        // false because row 1 is 12.
        if(chkTable != null && chkTable.size() > 0 && chkTable.getValueNum(1, "recId") == 0) {
            retStatus = true;
        }

        return retStatus;
    }

    public boolean partiallySettled(long beId, String tranType, long tranId) {
        boolean retStatus = false;

        SqlTable chkTable = getSettledTable(beId, tranType, tranId);
        // True whenever at least one invoice line has a settlement record, so an order that fully
        // settled also passes this check.
        if(chkTable != null && chkTable.size() > 0 && !(chkTable.getValueNum(1, "recId") == 0)) {
            retStatus = true;
        }

        return retStatus;
    }

    public boolean fullySettled(long beId, String tranType, long tranId) {
        boolean retStatus = false;
        if (!MacUtil.isIn(tranType, "oldso", "po")) {
            return retStatus;
        }

        String chkTableName = "sot";
        String invoiceTableName = "art";
        String shipOrderField = "soId";
        String shipLotField = "soLot";
        String retTableName = "srett";
        String invoiceMainTable = "maintar";
        String settledTable = "recregt";

        if (tranType.equals("po")) {
            chkTableName = "pot";
            invoiceTableName = "apt";
            shipOrderField = "poId";
            shipLotField = "poLot";
            retTableName = "prett";
            invoiceMainTable = "maintap";
            settledTable = "payregt";
        }

        // Settlement is only examined once the order is fully billed. Otherwise the method returns
        // false without running the settlement queries.
        retStatus = fullyBilled(beId, tranType, tranId, chkTableName, invoiceTableName,
                shipOrderField, shipLotField, retTableName);

        if(retStatus) {
            retStatus = false;

            List<SqlTable> tableList = getSettledTable(beId, tranType, tranId, chkTableName,
                    invoiceTableName, shipOrderField, shipLotField, retTableName,
                    invoiceMainTable, settledTable);

            // The call must return exactly two result sets: invoice amounts first, settled sums
            // second.
            if(tableList != null && tableList.size() == 2) {
                SqlTable sot = tableList.get(0);
                SqlTable billed = tableList.get(1);

                // The settled query groups by invoice and only returns invoices with settlement
                // rows. Equal row counts therefore mean every invoice has at least one settlement
                // record.
                if(sot.size() == billed.size()) {
                    retStatus = true;

                    // Maps invoice id to invoice amount for lookup by the settled rows.
                    Map<String, Double> soMap = new HashMap<>();
                    for(int rec : sot) {
                        String key = sot.getValueStr(rec, "invoiceId");
                        soMap.put(key, sot.getDouble(rec, "amt"));
                    }

                    for(int rec : billed) {
                        String key = billed.getValueStr(rec, "invoiceId");

                        if(soMap.containsKey(key)) {
                            double soAmt = soMap.get(key);
                            double billedAmt = billed.getDouble(rec, "amt");

                            // A positive remaining balance fails the check. For example, an
                            // invoice of 100.00 with 60.00 settled leaves 40.00, which is greater
                            // than 0, so the result is false. Oversettlement gives a negative
                            // difference and passes, and settled ids not in the map are skipped.
                            if(MathLib.round(soAmt - billedAmt, 2) > 0) {
                                retStatus = false;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return retStatus;
    }

    /*
     * Customize Methods
     */
    public List<SqlTable> getSettledTable(long beId, String tranType, long tranId,
                                          String chkTableName, String invoiceTableName,
                                          String shipOrderField, String shipLotField,
                                          String retTableName,
                                          String invoiceMainTable,
                                          String settledTable) {
        // Inner query collecting invoice header ids whose lines match the order's lines by product
        // and lot.
        StringBuilder sb = new StringBuilder();
        sb.append("select b.hId");
        sb.append(" from " + chkTableName + " a");
        sb.append(" , " + invoiceTableName + " b");

        sb.append(" where a.hId = " + tranId);
        sb.append(" and a.hId = b." + shipOrderField);
        sb.append(" and a.proId = b.proId");
        sb.append(" and a.lot = b." + shipLotField);

        // The optional second branch adds invoices raised from redelivery return lines. These are
        // linked to this order through reDeliveryId and reDeliveryLot, and then linked to the
        // invoice through its source fields.
        if(!StringLib.isEmpty(retTableName)) {
            sb.append(" union all");
            sb.append(" select c.hId");
            sb.append(" from " + chkTableName + " a");
            sb.append(" , " + invoiceTableName + " c");
            sb.append(" , " + retTableName + " b");

            sb.append(" where a.hId = " + tranId);
            sb.append(" and a.hId = b.reDeliveryId");
            sb.append(" and a.proId = b.proId");
            sb.append(" and a.lot = b.reDeliveryLot");
            sb.append(" and b.reDeliveryType = '" + tranType + "'");
            sb.append(" and b.reDelivery = 1");
            sb.append(" and b.hId = c.sourceId");
            sb.append(" and b.proId = c.proId");
            sb.append(" and b.lot = c.sourceLot");
            sb.append(" and b.ce01Module = c.sourceType");
        }

        StringBuilder sb2 = new StringBuilder();
        // First statement: the amount of each invoice found by the inner query.
        sb2.append("select a.id invoiceId, a.amt");
        sb2.append(" from " + invoiceMainTable + " a ");

        sb2.append(" where a.id in (");
        sb2.append(sb.toString());
        sb2.append(")");
        // The semicolon separates two statements run in one getSqlResults call, and fullySettled
        // relies on their result sets coming back in this order.
        sb2.append(";");

        // Second statement: total settled amount per invoice, restricted to 'invoice' settlements
        // of this business entity.
        sb2.append(" select a.sTranId as invoiceId, sum(a.amt) as amt ");
        sb2.append(" from " + settledTable + " a ");

        sb2.append(" , " + invoiceMainTable + " b ");

        sb2.append(" where a.settleType = 'invoice'");
        sb2.append(" and a.beId = " + beId);
        sb2.append(" and a.sTranType = b.ce01Module");
        sb2.append(" and a.sTranId = b.id");

        sb2.append(" and b.id in (");
        sb2.append(sb.toString());
        sb2.append(")");

        sb2.append(" group by a.sTranId");

        return CawDs.getSqlResults(sb2.toString());
    }


}
