package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acMultiPay")
@ViewScoped
public class MultiPayBean extends MacAcCalcModuleBean {

    private int currentRowIndex = 0;

    public int selectedRow = 0;
    public long selectedCreditorId = 0L;
    public long selectedCreditorVirDeptId = 0L;
    public String selectedAIType = "";
    public String sTranType = "";

    public SqlTable subFTInvSetDepoRec = new SqlTable();

    /**
     * 从最后一个空行开始分配贷方单据分录
     */
    private void assign_footer_invoice(SqlTable lookupResult, String settleAIType, long settleAIId, long settleVirDeptId) {
        boolean useUI = false;
        SqlTable footer = new SqlTable();
        // A lookup for the creditor currently selected in the UI fills the visible sub table, so
        // row events and lookup data go through the edit table; any other creditor writes straight
        // into the main footer.
        if (settleAIType.equals(selectedAIType) && selectedCreditorId == settleAIId && selectedCreditorVirDeptId == settleVirDeptId) {
            useUI = true;
            footer = subFTInvSetDepoRec;
        } else {
            footer = getMainFooter();
        }
        // Reusing the last row whose AIId is blank avoids leaving an empty row in the middle of
        // the table; a negative index means there is no such row and one is added.
        int addFromRowIndex = getLastBlankRowIndex(footer, "AIId");
        if (addFromRowIndex < 0) {
            if (useUI) {
                EditTable eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                boolean flag = getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    return;
                }
                addFromRowIndex = eTable.getNewIndex();
            } else {
                addFromRowIndex = footer.addRow();
            }
        }
        assign_footer_invoice(lookupResult, addFromRowIndex, settleAIType, settleAIId, settleVirDeptId);
    }

    /**
     * 贷方单据分录 FTInvSetRec:贷方分录应收,应付客户
     */
    public void assign_footer_invoice(SqlTable lookupResult, int rowIndex, String settleAIType, long settleAIId, long settleVirDeptId) {
        boolean useUI = false;
        EditTable eTable = null;
        SqlTable footer = new SqlTable();
        if (lookupResult != null && lookupResult.size() > 0) {
            if (settleAIType.equals(selectedAIType) && selectedCreditorId == settleAIId && selectedCreditorVirDeptId == settleVirDeptId) {
                useUI = true;
                eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                footer = subFTInvSetDepoRec;
            } else {
                footer = getMainFooter();
            }
            // Runs before any row is written, so it sees the main footer and the sub table as they
            // were before this lookup.
            checkDuplicated(getMainFooter(), subFTInvSetDepoRec, lookupResult, footer, rowIndex);
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (VirDeptUtil.enableVirDept(getBeId()) && lookupResult.isFieldExist("virDeptId")) {
                    if (FinanceUtil.useVirDeptSourceId(getBeId())) {
                        // When virtual departments are taken from the source document, lookup rows
                        // from any other virtual department are dropped, so the settling creditor
                        // only gets documents of its own department.
                        if (lookupResult.getLong(i, "virDeptId") != settleVirDeptId) {
                            continue;
                        }
                    } else {
                        if (selectedRow > 0 && selectedRow <= getCreditorDetails().size()) {
                            // Without source-based virtual departments, the first lookup row with
                            // a department fills in a creditor that has none yet; later rows then
                            // keep that value because settleVirDeptId is no longer zero.
                            if (settleVirDeptId == 0) {
                                settleVirDeptId = lookupResult.getLong(i, "virDeptId");
                                getCreditorDetails().setValue(selectedRow, "virDeptId", settleVirDeptId);
                                EditTable fTable = (EditTable) WebUtil.findComponent("multipaycreditor");
                                if (fTable != null) {
                                    fTable.fireTableRowUpdate(getTableModel("multirecdebtor").getRowId(selectedRow));
                                    MacWebUtil.partialUpdateEditTable(fTable);
                                }
                            }
                        }
                    }
                }
                // Row 1 goes into rowIndex as passed in, the last blank row or a freshly added
                // one; every later result needs a new row.
                if (i != 1) {
                    if (useUI) {
                        boolean flag = getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                        // If the table refuses the add-row event, this lookup row is skipped and
                        // the rest are still tried, so fewer rows than lookup results may be
                        // written.
                        if (!flag) {
                            continue;
                        }
                        rowIndex = eTable.getNewIndex();
                    } else {
                        // Rows are always added to the main footer here, so footer must be the
                        // main footer whenever useUI is false.
                        rowIndex = getMainFooter().addRow();
                    }
                }
                footer.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));

                footer.setValue(rowIndex, "AIType", lookupResult.getValue(i, "AIType"));
                footer.setValue(rowIndex, "AIId", lookupResult.getValue(i, "AIId"));

                String aiName = "";
                if (lookupResult.isFieldExist("AIDesc")) {
                    aiName = lookupResult.getString(i, "AIDesc");
                } else {
                    // Falls back to looking up the analysis item's description when the lookup
                    // result has no AIDesc column.
                    aiName = getLookupDto(AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getModule(), lookupResult.getLong(i, "AIId")).getDesc();
                }
                footer.setValue(rowIndex, "AIName", aiName);
                footer.setValue(rowIndex, "settleAIId", settleAIId);
                footer.setValue(rowIndex, "settleAIName", getCreditorName(settleAIType, settleAIId));
                footer.setValue(rowIndex, "settleVirDeptId", settleVirDeptId);

                footer.setValue(rowIndex, "settle", false);

                footer.setValue(rowIndex, "settleType", "invoice");
                footer.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
                footer.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
                footer.setValue(rowIndex, "sTranVirDeptId", lookupResult.getLong(i, "virDeptId"));
                footer.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
                footer.setValue(rowIndex, "cpDate", lookupResult.getValue(i, "cpDate"));
                footer.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
                footer.setValue(rowIndex, "invRate", lookupResult.getValue(i, "rate"));
                // invRate keeps the rate stored on the document, while rate takes the current rate
                // for its currency, so both can differ on the same row.
                footer.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
                // Amounts to settle start at zero; only the document figures are copied, and the
                // user enters what this payment settles.
                footer.setValue(rowIndex, "amt", 0);
                footer.setValue(rowIndex, "domAmt", 0);
                footer.setValue(rowIndex, "invNetAmt", lookupResult.getValue(i, "amt"));
                footer.setValue(rowIndex, "paidAmt", lookupResult.getValue(i, "bal"));
                footer.setValue(rowIndex, "bal", lookupResult.getValue(i, "balAmt"));
                // The discount ceiling is a percentage of the net amount, rounded to the amount
                // decimals, e.g. amt 1000 with eDiscRate 2 gives 20.00; what is still available is
                // that ceiling less the discount already used.
                footer.setValue(rowIndex, "eDiscAmtMax", MathLib.round(lookupResult.getDouble(i, "amt") * lookupResult.getDouble(i, "eDiscRate") / 100, getAmtDecimal()));
                footer.setValue(rowIndex, "eDiscAmtUsed", lookupResult.getValue(i, "eDiscAmt"));
                footer.setValue(rowIndex, "eDiscAmtAvail", footer.getDouble(rowIndex, "eDiscAmtMax") - footer.getDouble(rowIndex, "eDiscAmtUsed"));
                footer.setValue(rowIndex, "eDiscRate", lookupResult.getValue(i, "eDiscRate"));
                footer.setValue(rowIndex, "eDiscAmt", 0);
                footer.setValue(rowIndex, "domEDiscAmt", 0);

                footer.setValue(rowIndex, "curDomEDiscAmt", 0);
                footer.setValue(rowIndex, "venInvNo", lookupResult.getValue(i, "venInvNo"));

                // Copies every analysis code AI1 up to the configured count, so the lookup result
                // must carry all of these columns.
                for (int k = 1; k <= ErpStaticVar.AICode.numAICode.intValue(); k++) {
                    footer.setValue(rowIndex, "AI" + k, lookupResult.getValue(i, "AI" + k));
                }

                String sTranLookup = BsFlowAccUtil.getInvoiceLookupType(this.getModule(), lookupResult.getString(i, "sTranType"));
                String AILookup = AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getFooterLookupType();
                setLookupShow(true, AILookup, lookupResult, i, "AI");
                setLookupShow(true, sTranLookup, lookupResult, i, "");

                if (useUI) {
                    getTableModel("subFTInvSetDepoRec").assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
                }
            }
        }
        // Runs even when the lookup is empty, so the creditor summary is rebuilt from the footers
        // every time.
        genCreditorDetails();

        // The trailing add only runs when the last written row holds a document, so the sub table
        // always ends with one empty row ready for the next lookup; setTriggerAddRow(false) stops
        // the table adding a second blank row on its own.
        if (useUI && footer.getLong(rowIndex, "sTranId") != 0l) {
            getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            currentRowIndex = eTable.getNewIndex();
            eTable.setTriggerAddRow(false);
        }
    }

    /**
     * 原始未付余额更新
     */
    public void reloadOsBalance() {
        SqlTable multipayt = getMainFooter();
        SqlTable invSetList = multipayt.genEmptyTable();
        int row = 0;
        for (int i = 1; i <= multipayt.size(); i++) {
            if (multipayt.getLong(i, "sTranId") != 0l && "invoice".equals(multipayt.getString(i, "settleType"))) {
                // Only payable invoice types are refreshed; rows of any other source type keep the
                // figures they already hold.
                if (MacUtil.isIn(multipayt.getString(i, "sTranType"), new String[]{"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
                    row = invSetList.addRow();
                    invSetList.setLong(row, "sTranId", multipayt.getLong(i, "sTranId"));
                    invSetList.setString(row, "sTranType", multipayt.getString(i, "sTranType"));
                }
            }
        }
        if (invSetList != null && invSetList.size() > 0) {
            String invList = MacXMLUtil.buildXmlString(invSetList, new String[]{"sTranId", "sTranType"}, new String[]{"sTranId", "sTranType"});
            // sTranType is cleared before loading, so the outstanding-invoice load is not narrowed
            // to a single transaction type left over from an earlier call.
            sTranType = "";
            SqlTable invInfo = load_outstandingInvoice(invList, false);
            if (invInfo != null && invInfo.size() > 0) {
                for (int i = 1; i <= multipayt.size(); i++) {
                    if (multipayt.getLong(i, "sTranId") != 0l && "invoice".equals(multipayt.getString(i, "settleType"))) {
                        if (MacUtil.isIn(multipayt.getString(i, "sTranType"), new String[]{"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
                            // Rows are matched by the pair of sTranId and sTranType, since the
                            // same id can exist under more than one type.
                            int rec = MacSqlTableLib.seek(invInfo, new String[]{"sTranId", "sTranType"}, multipayt, new String[]{"sTranId", "sTranType"}, i);
                            // A row with no match keeps its old figures instead of being blanked.
                            if (rec != -1) {
                                multipayt.setValue(i, "invDate", invInfo.getValue(rec, "tDate"));
                                multipayt.setValue(i, "cpDate", invInfo.getValue(rec, "cpDate"));
                                multipayt.setValue(i, "invNetAmt", invInfo.getValue(rec, "amt"));
                                multipayt.setValue(i, "paidAmt", invInfo.getValue(rec, "bal"));
                                multipayt.setValue(i, "bal", invInfo.getValue(rec, "balAmt"));
                                multipayt.setValue(i, "eDiscAmtMax", MathLib.round(invInfo.getDouble(rec, "amt") * invInfo.getDouble(rec, "eDiscRate") / 100, getAmtDecimal()));
                                multipayt.setValue(i, "eDiscAmtUsed", invInfo.getValue(rec, "eDiscAmt"));
                                multipayt.setValue(i, "eDiscRate", invInfo.getDouble(rec, "eDiscRate"));
                                multipayt.setValue(i, "eDiscAmtAvail", multipayt.getDouble(i, "eDiscAmtMax") - multipayt.getDouble(i, "eDiscAmtUsed"));
                                multipayt.setValue(i, "venInvNo", invInfo.getValue(rec, "venInvNo"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 贷方工具 assign_footer_deposit method deposit
     */
    private void assign_footer_deposit(SqlTable lookupResult, String settleAIType, long settleAIId, long settleVirDeptId) {
        boolean useUI = false;
        SqlTable footer = new SqlTable();
        if (settleAIType.equals(selectedAIType) && selectedCreditorId == settleAIId && selectedCreditorVirDeptId == settleVirDeptId) {
            useUI = true;
            footer = subFTInvSetDepoRec;
        } else {
            footer = getMainFooter();
        }
        int addFromRowIndex = getLastBlankRowIndex(footer, "AIId");
        if (addFromRowIndex < 0) {
            if (useUI) {
                EditTable eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                boolean flag = getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    return;
                }
                addFromRowIndex = eTable.getNewIndex();
            } else {
                addFromRowIndex = footer.addRow();
            }
        }
        assign_footer_deposit(lookupResult, addFromRowIndex, settleAIType, settleAIId, settleVirDeptId);
    }

    /**
     * 贷方存款分录 FTDepoSetRec:贷方分录预收,预付客户
     */
    public void assign_footer_deposit(SqlTable lookupResult, int fromRowIndex, String settleAIType, long settleAIId, long settleVirDeptId) {
        boolean useUI = false;
        EditTable eTable = null;
        SqlTable footer = new SqlTable();
        int rowIndex = fromRowIndex;
        if (lookupResult != null && lookupResult.size() > 0) {
            if (settleAIType.equals(selectedAIType) && selectedCreditorId == settleAIId && selectedCreditorVirDeptId == settleVirDeptId) {
                useUI = true;
                eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                footer = subFTInvSetDepoRec;
            } else {
                footer = getMainFooter();
            }
            checkDuplicated(getMainFooter(), subFTInvSetDepoRec, lookupResult, footer, rowIndex);
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (VirDeptUtil.enableVirDept(getBeId()) && lookupResult.isFieldExist("virDeptId")) {
                    if (FinanceUtil.useVirDeptSourceId(getBeId())) {
                        if (lookupResult.getLong(i, "virDeptId") != settleVirDeptId) {
                            continue;
                        }
                    } else {
                        if (selectedRow > 0 && selectedRow <= getCreditorDetails().size()) {
                            if (settleVirDeptId == 0) {
                                settleVirDeptId = lookupResult.getLong(i, "virDeptId");
                                getCreditorDetails().setValue(selectedRow, "virDeptId", settleVirDeptId);
                                EditTable fTable = (EditTable) WebUtil.findComponent("multipaycreditor");
                                if (fTable != null) {
                                    fTable.fireTableRowUpdate(getTableModel("multirecdebtor").getRowId(selectedRow));
                                    MacWebUtil.partialUpdateEditTable(fTable);
                                }
                            }
                        }
                    }
                }
                if (i != 1) {
                    if (useUI) {
                        boolean flag = getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                        if (!flag) {
                            continue;
                        }
                        rowIndex = eTable.getNewIndex();
                    } else {
                        rowIndex = getMainFooter().addRow();
                    }
                }
                String AILookup = AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getFooterLookupType();
                footer.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));

                footer.setValue(rowIndex, "AIId", lookupResult.getValue(i, "AIId"));
                footer.setValue(rowIndex, "AIType", lookupResult.getString(i, "AIType"));
                String aiName = "";
                if (lookupResult.isFieldExist("AIDesc")) {
                    aiName = lookupResult.getString(i, "AIDesc");
                } else {
                    // Unlike the invoice path, each step is null-checked here, so an unknown type
                    // or a missing item leaves the name empty rather than failing.
                    AIType aiType = AITypeUtil.getAIType(lookupResult.getString(i, "AIType"));
                    if (aiType != null) {
                        StLookupDto aiDto = getLookupDto(aiType.getModule(), lookupResult.getLong(i, "AIId"));
                        if (aiDto != null) {
                            aiName = aiDto.getDesc();
                        }
                    }
                }
                footer.setValue(rowIndex, "AIName", aiName);
                footer.setValue(rowIndex, "settleAIId", settleAIId);
                // The settling name is filled from the item's own name here, not from
                // getCreditorName as it is for invoices.
                footer.setValue(rowIndex, "settleAIName", aiName);
                footer.setValue(rowIndex, "settleVirDeptId", settleVirDeptId);

                setLookupShow(true, AILookup, lookupResult, i, "AI");

                footer.setValue(rowIndex, "settle", false);
                footer.setValue(rowIndex, "settleType", "deposit");
                footer.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
                String sTranLookup = BsFlowAccUtil.getDepositLookupType(this.getModule(), lookupResult.getString(i, "sTranType"));
                setLookupShow(true, sTranLookup, lookupResult, i, "");

                footer.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
                footer.setValue(rowIndex, "sTranVirDeptId", lookupResult.getLong(i, "virDeptId"));
                footer.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
                footer.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
                footer.setValue(rowIndex, "invRate", lookupResult.getValue(i, "rate"));
                // Deposits are settled at the rate stored on the document, not at the current
                // rate.
                footer.setValue(rowIndex, "rate", footer.getValue(rowIndex, "invRate"));
                footer.setValue(rowIndex, "amt", 0);
                footer.setValue(rowIndex, "domAmt", 0);
                footer.setValue(rowIndex, "invNetAmt", lookupResult.getValue(i, "deposit"));
                footer.setValue(rowIndex, "paidAmt", lookupResult.getValue(i, "bal"));
                footer.setValue(rowIndex, "bal", lookupResult.getValue(i, "balAmt"));

                String[] chkFields = {"sTranId", "AIType", "settleAIId"};
                // The lot is made from the rows that share sTranId, AIType and settleAIId, so it
                // has to run after those fields are written on this row.
                footer.setValue(rowIndex, "lot", FinanceBeanUtil.generateDepoLot(rowIndex, footer, null, "lot", chkFields));

                // Early-payment discount does not apply to deposits, so every discount field is
                // zeroed.
                footer.setValue(rowIndex, "eDiscAmtMax", 0);
                footer.setValue(rowIndex, "eDiscAmtUsed", 0);
                footer.setValue(rowIndex, "eDiscAmtAvail", 0);
                footer.setValue(rowIndex, "eDiscRate", 0);

                if (useUI) {
                    getTableModel("subFTInvSetDepoRec").assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
                }
            }
        }

        genCreditorDetails();

        // As with invoices, a blank row is kept at the end of the sub table once a deposit has
        // been written into it.
        if (useUI && footer.getLong(rowIndex, "sTranId") != 0l) {
            getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            currentRowIndex = eTable.getNewIndex();
            eTable.setTriggerAddRow(false);
        }
    }


    /**
     * 贷方存款更新
     */
    public void reloadOsDepoSettleBalance() {
        SqlTable multipayt = getMainFooter();
        SqlTable depoSetList = multipayt.genEmptyTable();
        int row = 0;
        for (int i = 1; i <= multipayt.size(); i++) {
            if (multipayt.getLong(i, "sTranId") != 0l && "deposit".equals(multipayt.getString(i, "settleType"))) {
                // Rows whose sTranType is "--" carry no source order, so they are left out of the
                // balance reload.
                if (!"--".equals(multipayt.getString(i, "sTranType"))) {
                    if (MacUtil.isIn(multipayt.getString(i, "sTranType"), new String[]{"po", "pdcoreSjob", "prodSpjob"})) {
                        row = depoSetList.addRow();
                        depoSetList.setValue(row, "sTranType", multipayt.getValueStr(i, "sTranType"));
                        depoSetList.setLong(row, "sTranId", multipayt.getLong(i, "sTranId"));
                    }
                }
            }
        }
        if (depoSetList != null && depoSetList.size() > 0) {
            String orderList = MacXMLUtil.buildXmlString(depoSetList, new String[]{"sTranType", "sTranId"}, new String[]{"sTranType", "sTranId"});
            SqlTable orderInfo = load_depositBalance(orderList);

            if (orderInfo != null && orderInfo.size() > 0) {
                for (int i = 1; i <= multipayt.size(); i++) {
                    if (multipayt.getLong(i, "sTranId") != 0l && "deposit".equals(multipayt.getString(i, "settleType"))) {
                        if (!"--".equals(multipayt.getString(i, "sTranType"))) {
                            if (MacUtil.isIn(multipayt.getString(i, "sTranType"), new String[]{"po", "pdcoreSjob", "prodSpjob"})) {
                                // The key fields match by name in both tables, so the same field
                                // list serves both sides.
                                int rec = MacSqlTableLib.seek(orderInfo, new String[]{"sTranType", "sTranId"}, multipayt, i);
                                if (rec != -1) {
                                    multipayt.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
                                    multipayt.setValue(i, "invNetAmt", orderInfo.getValue(rec, "deposit"));
                                    multipayt.setValue(i, "paidAmt", orderInfo.getValue(rec, "bal"));
                                    multipayt.setValue(i, "bal", orderInfo.getValue(rec, "balAmt"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
