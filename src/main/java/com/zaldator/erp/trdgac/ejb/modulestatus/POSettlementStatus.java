/*
 * Tracks a purchase order's settlement state. manualUpdate routes each requested state to an
 * inherited check. getRelatedTranList works out which orders to recheck when an order, a purchase
 * invoice or a payment register is saved. It finds orders directly through poId on invoice apt
 * lines, and indirectly through prett return lines marked for redelivery to an order.
 */
package com.zaldator.erp.trdgac.ejb.modulestatus;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.core.share.interfaces.ModuleStatusHelper;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;

public class POSettlementStatus extends SettlementStatus implements ModuleStatusHelper {
    @Override
    public boolean manualUpdate(long beId, String tranType, long tranId, String fieldName, String statusName, String refModules, String statusOption) {
        boolean retStatus = false;
        // Any other type, field or state returns false. Only notInvoiceIssued passes a detail
        // table, apt, to the inherited notUsed.
        if(tranType.equals("po") && fieldName.equals("settlementStatus") && MacUtil.isIn(statusName, new String[]{"notInvoiceIssued", "notYetSettled", "partiallySettled", "fullySettled"})) {
            if(statusName.equals("notInvoiceIssued")) {
                retStatus = this.notUsed(beId, tranType, tranId, "apt");
            } else if(statusName.equals("notYetSettled")) {
                retStatus = this.notSettled(beId, tranType, tranId);
            } else if(statusName.equals("partiallySettled")) {
                retStatus = this.partiallySettled(beId, tranType, tranId);
            } else if(statusName.equals("fullySettled")) {
                retStatus = this.fullySettled(beId, tranType, tranId);
            }
        }
        return retStatus;
    }

    @Override
    public List<Long> getRelatedTranList(SqlEntity oldEntity, SqlEntity newEntity, String tranType, String refModuleName, String refFieldName, String refStatusName, String statusOption) {
        List<Long> retList = new ArrayList<Long>();
        // An order's own save lists just its id, from row 1 of the old and new main data.
        if(tranType.equals("po")) {
            if(oldEntity != null) {
                retList.add(oldEntity.getMainData().getLong(1, "id"));
            }
            if(newEntity != null) {
                retList.add(newEntity.getMainData().getLong(1, "id"));
            }
        } else if(tranType.equals("pi")) {
            // The id list starts as '0' so the IN clause below is never empty. A length over 1
            // means at least one id was appended; for example, two return lines turn '0' into
            // '0,17,23'.
            String retIds = "0";
            if(oldEntity != null) {
                SqlTable footerTable = oldEntity.getData("apt");
                for(int rec: footerTable) {
                    long poId = footerTable.getLong(rec, "poId");
                    // The else branch runs when poId is 0 or already listed. Such a line adds its
                    // sourceId as a return header only if sourceType is 'pret'.
                    if(poId != 0 && !retList.contains(poId)) {
                        retList.add(poId);
                    } else if(footerTable.getValueStr(rec, "sourceType").equals("pret")) {
                        retIds += "," + footerTable.getLong(rec, "sourceId");
                    }
                }
            }
            if(newEntity != null) {
                SqlTable footerTable = newEntity.getData("apt");
                for(int rec: footerTable) {
                    long poId = footerTable.getLong(rec, "poId");
                    if(poId != 0 && !retList.contains(poId)) {
                        retList.add(poId);
                    } else if(footerTable.getValueStr(rec, "sourceType").equals("pret")) {
                        retIds += "," + footerTable.getLong(rec, "sourceId");
                    }
                }
            }
            // Lines of those returns with reDelivery = 1 for refModuleName give the order to
            // redeliver to. Nonzero ids join the list without repeats.
            if(retIds.length() > 1) {
                StringBuilder sb = new StringBuilder();
                sb.append(" select reDeliveryId");
                sb.append(" from prett ");
                sb.append(" where hId in ("+retIds+")");
                sb.append(" and reDelivery = 1");
                sb.append(" and reDeliveryType = '" + refModuleName + "'");
                SqlTable chkTable = CawDs.getResult(sb.toString());
                if(chkTable != null && chkTable.size() > 0)
                {
                    for(int rec: chkTable) {
                        long poId = chkTable.getLong(rec, "reDeliveryId");
                        if(poId != 0 && !retList.contains(poId)) {
                            retList.add(poId);
                        }
                    }
                }
            }
        } else if(tranType.equals("payReg")) {
            // Only lines that settle an invoice of type 'pi' are collected, from both register
            // versions, in the same '0'-prefixed form as above.
            String piIds = "0";
            String invoiceType = "pi";
            if(oldEntity != null) {
                SqlTable chkTable = oldEntity.getData("payregt");
                for(int rec: chkTable) {
                    if(chkTable.getValueStr(rec, "settleType").equals("invoice") && chkTable.getValueStr(rec, "sTranType").equals(invoiceType)) {
                        piIds += "," + chkTable.getLong(rec, "sTranId");
                    }
                }
            }
            if(newEntity != null) {
                SqlTable chkTable = newEntity.getData("payregt");
                for(int rec: chkTable) {
                    if(chkTable.getValueStr(rec, "settleType").equals("invoice") && chkTable.getValueStr(rec, "sTranType").equals(invoiceType)) {
                        piIds += "," + chkTable.getLong(rec, "sTranId");
                    }
                }
            }

            // Finds the orders of those invoices in two ways: the poId of their apt lines, and the
            // reDeliveryId of prett lines that the apt lines came from, matched by return header,
            // product and lot.
            if(piIds.length() > 1) {
                // check po
                StringBuilder sb = new StringBuilder();
                sb.append(" select a.poId as sourceId");
                sb.append(" from apt a");
                sb.append(" where a.hId in ("+piIds+")");
                // Under UNION ALL the column names come from the first select, so reDeliveryId
                // values are read as sourceId below.
                sb.append(" union all ");
                sb.append(" select a.reDeliveryId");
                sb.append(" from apt b, prett a");
                sb.append(" where b.hId in ("+piIds+")");
                sb.append(" and a.hId = b.sourceId");
                sb.append(" and a.proId = b.proId");
                sb.append(" and a.lot = b.sourceLot");
                sb.append(" and a.reDeliveryType = '"+refModuleName+"'");
                sb.append(" and a.reDelivery = 1");
                SqlTable chkTable = CawDs.getResult(sb.toString());
                if(chkTable != null && chkTable.size() > 0)
                {
                    for(int rec: chkTable) {
                        long poId = chkTable.getLong(rec, "sourceId");
                        // Zero ids, such as invoice lines with no order, and repeats are skipped,
                        // so this branch yields each order once.
                        if(poId != 0 && !retList.contains(poId)) {
                            retList.add(poId);
                        }
                    }
                }
            }
        }
        return retList;
    }
}
