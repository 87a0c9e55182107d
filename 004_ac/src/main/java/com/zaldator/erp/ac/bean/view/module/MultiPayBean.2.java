package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.aitype.AITypeHandler;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.LookupDecorateEvent;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acMultiPay")
@ViewScoped
public class MultiPayBean extends MacAcCalcModuleBean {

    /**
     * Holds the row index of the last lookup on any of the three grids. It is overwritten on every
     * lookup.
     */
    private int currentRowIndex = 0;
    public long creditorId = 0;
    public String creditorType = "all";
    public String sTranType = "";

    private SqlTable subFTDepoUsed = new SqlTable();
    public SqlTable subFTInvSetDepoRec = new SqlTable();

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        if (appendConds == null) {
            appendConds = ListLib.newList();
            param.setAppendConds(appendConds);
        }
        if (compId.equals("subFTInvSetDepoRec")) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            currentRowIndex = index;

            if ("sTranId".equals(columnName) || "venInvNo".equals(columnName)) {
                boolean loadGroupCo = false;
                creditorId = subFTInvSetDepoRec.getLong(index, "AIId");
                creditorType = subFTInvSetDepoRec.getString(index, "AIType");
                sTranType = subFTInvSetDepoRec.getString(index, "sTranType");
                // loadGroupCo is read here but not used later in this branch.
                if (getSelectedRow() > 0) loadGroupCo = getCreditorDetails().getBoolean(getSelectedRow(), "loadGroupCo");
                // The row's own creditor and AI type take priority. The selected creditor and type
                // are used only when the row leaves them empty or zero.
                if (creditorId == 0)
                    creditorId = getSelectedCreditorId();
                if (StringLib.isEmpty(creditorType))
                    creditorType = getSelectedAIType();

                // The display format is cleared so the lookup does not apply a format carried over
                // from an earlier call.
                param.setFormat(null);

                param.setBeId(getBeId());
                String idListStr = "";
                if ("deposit".equals(subFTInvSetDepoRec.getString(index, "settleType"))) {
                    // Deposit rows filter by deposit balance ids only for the listed source
                    // transaction types. For other types, no id condition is added here.
                    if (!"--".equals(subFTInvSetDepoRec.getString(index, "sTranType")) && MacUtil.isIn(subFTInvSetDepoRec.getString(index, "sTranType"), new String[]{"po", "pdcoreSjob", "prodSpjob"})) {
                        SqlTable depoBalTable = removeRecordWithoutAccessRight(load_depositBalance());
                        // The filtered table is saved on the controller so later handling can
                        // reuse the same rows the lookup was limited to.
                        controller.setVariable("lastDepoBalTable", depoBalTable);

                        if (depoBalTable != null && depoBalTable.size() > 0) {
                            for (int i = 1; i <= depoBalTable.size(); i++) {
                                long id = depoBalTable.getLong(i, "sTranId");
                                idListStr += (StringLib.isEmpty(idListStr) ? "" + id : "," + id);
                            }
                        }

                        if (!StringLib.isEmpty(idListStr)) {
                            appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
                        } else {
                            // An empty id list would make "id in ()" invalid, so the always-false
                            // 1 = 2 condition is used instead and the lookup returns no rows.
                            appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                        }
                    }
                } else if (!StringLib.isEmpty(subFTInvSetDepoRec.getString(index, "sTranType")) && MacUtil.isIn(subFTInvSetDepoRec.getString(index, "sTranType"), new String[]{"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
                    // sTranId is requested as an extra field so the selected invoice's transaction
                    // id comes back with the lookup result.
                    param.addExtraField("sTranId");
                    SqlTable outstandingTable = removeRecordWithoutAccessRight(load_outstandingInvoice());
                    if ("venInvNo".equals(columnName)) {
                        if (outstandingTable.isFieldExist(columnName)) {
                            // Rows are deleted from the last index down to 1, so a deletion never
                            // shifts a row that has not been checked yet. SqlTable rows are
                            // 1-based here, as in every loop in this method.
                            for (int i = outstandingTable.size(); i >= 1; i--) {
                                if (outstandingTable.getValueStr(i, columnName).isEmpty()) {
                                    outstandingTable.deleteRow(i);
                                }
                            }
                        } else {
                            // When the outstanding table has no venInvNo column, no row can match
                            // a lookup from that column, so the table is emptied and the later
                            // branch adds the 1 = 2 condition.
                            outstandingTable.clear();
                        }
                    }
                    controller.setVariable("lastOsTable", outstandingTable);

                    if (outstandingTable != null && outstandingTable.size() > 0) {
                        for (int i = 1; i <= outstandingTable.size(); i++) {
                            long id = outstandingTable.getLong(i, "sTranId");
                            idListStr += (StringLib.isEmpty(idListStr) ? "" + id : "," + id);
                        }
                    }
                    if (!StringLib.isEmpty(idListStr)) {
                        appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
                    } else {
                        appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                    }
                }

                // When virtual departments are enabled and used as the source id, a creditor
                // without a virtual department gets no results. Otherwise the results are limited
                // to that department.
                if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptSourceId(getBeId())) {
                    if (getSelectedCreditorVirDeptId() == 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                    } else {
                        appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + getSelectedCreditorVirDeptId()));
                    }
                }
            } else if ("AIId".equals(columnName)) {
                String curAIType = subFTInvSetDepoRec.getString(index, "AIType");
                if (AITypeUtil.isAITypeExists(curAIType)) {
                    AITypeHandler handler = AITypeUtil.getAITypeHandler(curAIType);
                    List<FormatCond> tempFormatCond = handler.getSearchCond(getBeId(), getModule());
                    // With a selected creditor, AI ids are limited to that creditor's group
                    // company data when any is returned. Without a creditor, no AI can be chosen.
                    // The handler's own search conditions are appended in both cases.
                    if (getSelectedCreditorId() > 0) {
                        String AIIds = getGpCoData(curAIType, getSelectedCreditorId());
                        if (!StringLib.isEmpty(AIIds)) {
                            appendConds.add(ErpQueryUtil.simpleCond("id", "in", AIIds));
                        }
                    } else {
                        param.getAppendConds().add(ErpQueryUtil.simpleCond("1=2"));
                    }
                    param.getAppendConds().addAll(tempFormatCond);
                }
            } else if ("subFTInvSetDepoRec_sTranId".equals(columnName)) {
                // The settlement lookup ignores any earlier creditor so that it covers every
                // creditor in the loaded tables.
                creditorId = 0;
                param.setFormat(null);
                param.setBeId(getBeId());
                param.setStSearch("apSettlement");
                event.getLookupAction().setLookupType("apSettlement");
                param.getExtraFields().add("eDiscAmt");
                param.getExtraFields().add("eDiscRate");
                param.getExtraFields().add("AIType");
                param.getExtraFields().add("settleType");
                param.getExtraFields().add("sTranType");
                param.getExtraFields().add("sTranId");
                param.getExtraFields().add("sTranCode");
                param.getExtraFields().add("sTranDesc");
                // AI1 up to AI numAICode are added so every AI code column is returned with the
                // result.
                for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    param.getExtraFields().add("AI" + k);
                }

                String proposedDate = getMainData().getValueStr(1, "tDate");

                // outstanding invoices the user may access
                SqlTable outstandingTable = removeRecordWithoutAccessRight(load_outstandingInvoice());

                // deposit balances the user may access
                SqlTable depositBalTable = removeRecordWithoutAccessRight(load_depositBalance());

                controller.setVariable("lastOsTable", outstandingTable);
                controller.setVariable("lastDepoBalTable", depositBalTable);

                String indexCode = "";
                if (outstandingTable != null && outstandingTable.size() > 0) {
                    for (int i = 1; i <= outstandingTable.size(); i++) {
                        // Each entry is a quoted sTranType_sTranId key matched against indexCode.
                        // For example, type pi with id 12 followed by type po with id 7 gives
                        // 'pi_12','po_7'. Keys from outstanding invoices come first, then keys
                        // from deposit balances.
                        indexCode += (("".equals(indexCode) ? "" : ",") + "'" + outstandingTable.getString(i, "sTranType") + "_" + outstandingTable.getLong(i, "sTranId") + "'");
                    }
                }

                if (depositBalTable != null && depositBalTable.size() > 0) {
                    for (int i = 1; i <= depositBalTable.size(); i++) {
                        indexCode += (("".equals(indexCode) ? "" : ",") + "'" + depositBalTable.getString(i, "sTranType") + "_" + depositBalTable.getLong(i, "sTranId") + "'");
                    }
                }

                // The candidate row stays only while calc_fin_outstand2 reports a positive
                // outstanding amount for this document id as of the transaction date. The date is
                // escaped because it is put directly into the SQL text.
                appendConds.add(ErpQueryUtil.simpleCond("calc_fin_outstand2('settle', 'multiPay', " + getMainData().getLong(1, "id") + ", #apSettlement#.sTranType, #apSettlement#.sTranId, '', 0,'', '" + escapeSqlLiteral(proposedDate) + "') > 0"));
                appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
                if (!"".equals(indexCode)) {
                    appendConds.add(ErpQueryUtil.simpleCond("indexCode", "in", indexCode));
                } else {
                    appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                }

                // if no creditor is chosen, allow the AI of all listed transactions
                String gpCoCusList = ConvertLib.toString(creditorId);
                if (creditorId == 0) {
                    if (outstandingTable != null && outstandingTable.size() > 0) {
                        for (int i = 1; i <= outstandingTable.size(); i++) {
                            gpCoCusList += StringLib.isEmpty(gpCoCusList) ? outstandingTable.getValueStr(i, "AIId") : ("," + outstandingTable.getValueStr(i, "AIId"));
                        }
                    }
                    if (depositBalTable != null && depositBalTable.size() > 0) {
                        for (int i = 1; i <= depositBalTable.size(); i++) {
                            gpCoCusList += StringLib.isEmpty(gpCoCusList) ? depositBalTable.getValueStr(i, "AIId") : ("," + depositBalTable.getValueStr(i, "AIId"));
                        }
                    }
                }
                if (!StringLib.isEmpty(gpCoCusList)) {
                    appendConds.add(ErpQueryUtil.simpleCond("AIId", "in", gpCoCusList));
                }

                if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptSourceId(getBeId())) {
                    if (getSelectedCreditorVirDeptId() == 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                    } else {
                        appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + getSelectedCreditorVirDeptId()));
                    }
                }
                appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
                // A transaction stays visible if it has not expired, or if its expiry date is
                // later than the proposed transaction date.
                appendConds.add(ErpQueryUtil.simpleCond("#apSettlement#.expired = 0 or (#apSettlement#.expired = 1 and #apSettlement#.expiredDate > '" + escapeSqlLiteral(proposedDate) + "') "));
            }
        } else if (compId.equals("subFTDepoUsed")) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            currentRowIndex = index;

            if ("sTranId".equals(columnName) || "subFTDepoUsed_sTranId".equals(columnName) || "sorId".equals(columnName)) {
                // This first assignment is overwritten on the next line by the row's AIId.
                creditorId = 0;
                boolean loadGroupCo = false;
                creditorId = subFTDepoUsed.getLong(index, "AIId");
                creditorType = subFTDepoUsed.getString(index, "AIType");
                if (getSelectedRow() > 0) loadGroupCo = getCreditorDetails().getBoolean(getSelectedRow(), "loadGroupCo");
                if (creditorId == 0)
                    creditorId = getSelectedCreditorId();
                if (StringLib.isEmpty(creditorType))
                    creditorType = getSelectedAIType();

                param.setFormat(null);
                param.setBeId(getBeId());
                param.setStSearch("apDepoApp");
                event.getLookupAction().setLookupType("apDepoApp");
                param.getExtraFields().add("AIType");
                param.getExtraFields().add("sorId");
                param.getExtraFields().add("sTranType");
                param.getExtraFields().add("sTranId");
                param.getExtraFields().add("sTranCode");
                param.getExtraFields().add("sTranDesc");
                for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    param.getExtraFields().add("AI" + k);
                }

                String proposedDate = getMainData().getValueStr(1, "tDate");

                // get the list of all deposit receipt
                SqlTable depoRecTable = load_depositReceipt();
                SqlTable validDepoRecTable = removeRecordWithoutAccessRight(depoRecTable);
                controller.setVariable("lastDepoRecTable", validDepoRecTable);

                String idList = "";
                for (int i = 1; i <= validDepoRecTable.size(); i++) {
                    // Each tuple is ('sTranType', sTranId, 'refType', sorId, 'lot'), for example
                    // ('dr', 5, 'x', 0, '') with two entries joined by ", ". The tuples are used
                    // in a row-value IN condition that matches deposit receipt lines on all five
                    // keys.
                    idList += (("".equals(idList) ? "" : ", ") + "('" + validDepoRecTable.getValueStr(i, "sTranType") + "', "
                            + validDepoRecTable.getLong(i, "sTranId") + ", '" + validDepoRecTable.getValueStr(i, "refType") + "', "
                            + validDepoRecTable.getLong(i, "sorId") + ", '" + validDepoRecTable.getValueStr(i, "lot") + "')");
                }

                appendConds.add(ErpQueryUtil.simpleCond("calc_fin_outstand2('depo', 'multiPay', " + getMainData().getLong(1, "id") + ", #apDepoApp#.sTranType, #apDepoApp#.sTranId, #apDepoApp#.refType, #apDepoApp#.sorId, #apDepoApp#.lot, '" + escapeSqlLiteral(proposedDate) + "') > 0"));
                appendConds.add(ErpQueryUtil.simpleCond("AIType", "=", creditorType));
                appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
                appendConds.add(ErpQueryUtil.simpleCond("sTranType", "in", BsFlowAccUtil.getDepUtilisedSQLList(getBeId(), "payReg")));
                if (!"".equals(idList)) {
                    appendConds.add(ErpQueryUtil.simpleCond("(a.sTranType, a.sTranId, a.refType, a.sorId, a.lot) in (" + idList + ")"));
                } else {
                    appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                }

                // The deposit lookup needs a creditor. If neither the row nor the selected
                // creditor gives one, the lookup returns nothing.
                if (creditorId == 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                }
                // The deposit lookup checks the deposit-specific virtual department setting,
                // useVirDeptDepo, instead of the source-id setting.
                if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptDepo(getBeId())) {
                    if (getSelectedCreditorVirDeptId() == 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                    } else {
                        appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + getSelectedCreditorVirDeptId()));
                    }
                }
                appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
            } else if ("AIId".equals(columnName)) {
                String curAIType = subFTDepoUsed.getString(index, "AIType");
                if (AITypeUtil.isAITypeExists(curAIType)) {
                    AITypeHandler handler = AITypeUtil.getAITypeHandler(curAIType);
                    List<FormatCond> tempFormatCond = handler.getSearchCond(getBeId(), getModule());
                    if (getSelectedCreditorId() > 0) {
                        String AIIds = getGpCoData(curAIType, getSelectedCreditorId());
                        if (!StringLib.isEmpty(AIIds)) {
                            appendConds.add(ErpQueryUtil.simpleCond("id", "in", AIIds));
                        }
                    } else {
                        param.getAppendConds().add(ErpQueryUtil.simpleCond("1=2"));
                    }
                    param.getAppendConds().addAll(tempFormatCond);
                }
            }
        } else if (compId.equals("multipaycreditor")) {
            SqlTable multipaycreditor = getCreditorDetails();
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            currentRowIndex = index;
            if ("accId".equals(columnName)) {
                appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));

            } else if ("bkopNoId".equals(columnName)) {
                // Bank account numbers are limited to those whose hId is the row's creditor.
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", multipaycreditor.getLong(index, "AIId") + ""));

            } else if (columnName.equals("multipaycreditor_accId")) {
                MacBeanUtil.loadAcctCondFromBjm(param, multipaycreditor.getValueStr(index, "accDesc"), getCoaSetId(), getBeId());

            } else if (event.getLookupAction().getLookupType().equals("bjm") && columnName.equals("multipaycreditor_accDesc")) {
                MacBeanUtil.loadBjmCondFromAcct(param, multipaycreditor.getLong(index, "accId"));
            }
        }
    }

    /**
     * Doubles backslashes and single quotes so the value can sit inside a single-quoted SQL
     * literal. For example, O'B\ becomes O''B\\. Null is returned unchanged.
     */
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
