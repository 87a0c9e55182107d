package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Multi-payment view bean: selecting creditor rows, showing their details, and saving and
 * refreshing the deposit and settlement footers.
 */
@ManagedBean(name = "acMultiPay")
@ViewScoped
public class MultiPayBean extends MacAcCalcModuleBean {

    private String curDepoAmtLabel = "";

    private String footerCurDomAmtLabel = "";

    public int selectedRow = 0;

    public long selectedCreditorId = 0;

    public long selectedCreditorVirDeptId = 0;

    public String selectedAIType = "";

    private SqlTable creditorNameTable = new SqlTable();

    private SqlTable subFTDepoUsed = new SqlTable();

    public SqlTable subFTInvSetDepoRec = new SqlTable();

    List<String> dbtFields = new ArrayList<>();

    /**
     * Row 0 means no creditor is selected, so the id, type and virDeptId are reset instead of
     * being read from the table.
     */
    public void setSelectedRow(int selectedRow) {
        this.selectedRow = selectedRow;
        if (selectedRow != 0) {
            SqlTable multipaycreditor = getCreditorDetails();
            setSelectedCreditorId(multipaycreditor.getLong(selectedRow, "AIId"));
            setSelectedAIType(multipaycreditor.getString(selectedRow, "AIType"));
            setSelectedCreditorVirDeptId(multipaycreditor.getLong(selectedRow, "virDeptId"));

        } else {
            setSelectedCreditorId(0L);
            setSelectedAIType("");
            setSelectedCreditorVirDeptId(0L);
        }
    }

    public long getSelectedCreditorId() {
        return selectedCreditorId;
    }

    public void setSelectedCreditorId(long selectedCreditorId) {
        this.selectedCreditorId = selectedCreditorId;
    }

    public String getSelectedAIType() {
        return selectedAIType;
    }

    public void setSelectedAIType(String selectedAIType) {
        this.selectedAIType = selectedAIType;
    }

    /**
     * Names are cached in creditorNameTable by AIType and id. A miss queries the lookup type of
     * the AIType, prefers desc__lang over desc, and adds the result to the cache. An unknown type
     * or an id that is not found returns "" and is not cached, so the next call queries again.
     */
    public String getCreditorName(String aiTypeName, long id) {
        if (creditorNameTable != null && creditorNameTable.size() > 0) {
            for (int i = 1; i <= creditorNameTable.size(); i++) {
                String curAIType = creditorNameTable.getString(i, "AIType");
                long curId = creditorNameTable.getLong(i, "id");
                // The AIType stored in the table must not be null, otherwise equals throws.
                if (curAIType.equals(aiTypeName) && curId == id) {
                    return creditorNameTable.getString(i, "desc");
                }
            }
        }
        AIType aiType = AITypeUtil.getAIType(aiTypeName);
        if (aiType != null) {
            String keyLookupType = aiType.getLookupType();
            List<FormatCond> conds = ListLib.newList();
            conds.add(ErpQueryUtil.simpleCond("id", "=", id + ""));
            SqlTable creditorInfo = ErpQueryUtil.searchWsData(keyLookupType, null, conds);
            if (creditorInfo != null && creditorInfo.size() > 0) {
                creditorNameTable.addRow();
                creditorNameTable.setValue(creditorNameTable.size(), "AIType", aiTypeName);
                creditorNameTable.setValue(creditorNameTable.size(), "id", id);
                creditorNameTable.setValue(creditorNameTable.size(), "code", creditorInfo.getString(1, "code"));
                if (!StringLib.isEmpty(creditorInfo.getString(1, "desc__lang"))) {
                    creditorNameTable.setValue(creditorNameTable.size(), "desc",
                            creditorInfo.getString(1, "desc__lang"));
                } else {
                    creditorNameTable.setValue(creditorNameTable.size(), "desc",
                            creditorInfo.getString(1, "desc"));
                }

                return creditorNameTable.getString(creditorNameTable.size(), "desc");
            }
        }
        return "";
    }

    /**
     * Applies only when cpDate is on or after the document tDate. A missing cpDate skips the whole
     * recalculation. The discount is amt * eDiscRate / 100, rounded. For example, amt 1000 at rate
     * 2 gives 20.
     */
    private void reCalEarlyDiscountAmt(int rowIndex) {
        if (subFTInvSetDepoRec.getValue(rowIndex, "cpDate") != null &&
                ((java.util.Date) subFTInvSetDepoRec.getValue(rowIndex, "cpDate"))
                        .compareTo((java.util.Date) getMainData().getValue(1, "tDate")) >= 0) {
            // Cal early discount amount
            double eDiscAmt = MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                    * subFTInvSetDepoRec.getDouble(rowIndex, "eDiscRate") / 100), getAmtDecimal());

            // eDiscAmtAvail caps a positive discount. When it is zero or negative, max picks the
            // larger of the two values, so a computed positive discount is kept.
            if (subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail") > 0) {
                // Take the smaller value when the available discount is positive
                subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmt",
                        MathLib.min(eDiscAmt, subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail")));
            } else {
                // Take the larger value when the available discount is not positive
                subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmt",
                        MathLib.max(eDiscAmt, subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail")));
            }

            // The two domestic figures use different rates: invRate for domEDiscAmt and the
            // current rate for curDomEDiscAmt.
            subFTInvSetDepoRec.setValue(rowIndex, "domEDiscAmt",
                    MathLib.round(
                            subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt") * subFTInvSetDepoRec.getDouble(rowIndex,
                                    "invRate"), getAmtDecimal()));

            subFTInvSetDepoRec.setValue(rowIndex, "curDomEDiscAmt",
                    MathLib.round(
                            subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt") * subFTInvSetDepoRec.getDouble(rowIndex,
                                    "rate"), getAmtDecimal()));
        }
    }

    public String getFooterCurDomAmtLabel() {
        return footerCurDomAmtLabel;
    }

    public void setFooterCurDomAmtLabel(String footerCurDomAmtLabel) {
        this.footerCurDomAmtLabel = footerCurDomAmtLabel;
    }

    public String getCurDepoAmtLabel() {
        return curDepoAmtLabel;
    }

    public void setCurDepoAmtLabel(String curDepoAmtLabel) {
        this.curDepoAmtLabel = curDepoAmtLabel;
    }

    public long getSelectedCreditorVirDeptId() {
        return selectedCreditorVirDeptId;
    }

    public void setSelectedCreditorVirDeptId(long selectedCreditorVirDeptId) {
        this.selectedCreditorVirDeptId = selectedCreditorVirDeptId;
    }

    public SqlTable getSubFTDepoUsed() {
        return subFTDepoUsed;
    }

    public void setSubFTDepoUsed(SqlTable subFTDepoUsed) {
        this.subFTDepoUsed = subFTDepoUsed;
    }

    public SqlTable getSubFTInvSetDepoRec() {
        return subFTInvSetDepoRec;
    }

    public void setSubFTInvSetDepoRec(SqlTable subFTInvSetDepoRec) {
        this.subFTInvSetDepoRec = subFTInvSetDepoRec;
    }

    public void updateCurrentUIFooterToDBTable() {
        updateUIFooterToDBTable(selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
    }

    /**
     * Writes the footer edits for one creditor back to the document tables. Old rows for that
     * creditor key (aiType, aiId, virDeptId) are deleted first, so calling this again replaces
     * them instead of duplicating them.
     */
    public void updateUIFooterToDBTable(String aiType, long aiId, long virDeptId) {
        deleteDBDepo(aiType, aiId, virDeptId);
        ITableAppend depoAppendToDb = new TableAppendAuto(getDepo(), subFTDepoUsed) {

            @Override
            public boolean condition() {
                // Rows with AIId 0 are skipped, so blank rows appended to the footer for entry are
                // never saved.
                return subFTDepoUsed.getLong(incRow, "applyAIId") == aiId
                        && subFTDepoUsed.getString(incRow, "AIType").equals(aiType)
                        && subFTDepoUsed.getLong(incRow, "applyVirDeptId") == virDeptId
                        && subFTDepoUsed.getLong(incRow, "AIId") != 0;
            }

        };
        depoAppendToDb.action();
        deleteDBMainFooter(aiType, aiId, virDeptId);
        ITableAppend mainFooterAppendToDB = new TableAppendAuto(getMainFooter(), subFTInvSetDepoRec) {
            @Override
            public boolean condition() {
                return subFTInvSetDepoRec.getLong(incRow, "settleAIId") == aiId
                        && subFTInvSetDepoRec.getString(incRow, "AIType").equals(aiType)
                        && subFTInvSetDepoRec.getLong(incRow, "settleVirDeptId") == virDeptId
                        && subFTInvSetDepoRec.getLong(incRow, "AIId") != 0;
            }
        };
        mainFooterAppendToDB.action();

    }

    private void deleteDBDepo(String aiType, long aiId, long virDeptId) {
        ITableDelete delete = new TableDeleteAdapter(getDepo()) {

            @Override
            public boolean condition() {
                return getDepo().getLong(srcRow, "applyAIId") == aiId
                        && getDepo().getString(srcRow, "AIType").equals(aiType)
                        && getDepo().getLong(srcRow, "applyVirDeptId") == virDeptId;
            }
        };
        delete.action();
    }

    private void deleteDBMainFooter(String aiType, long aiId, long virDeptId) {
        ITableDelete delete = new TableDeleteAdapter(getMainFooter()) {

            @Override
            public boolean condition() {
                return getMainFooter().getLong(srcRow, "settleAIId") == aiId
                        && getMainFooter().getString(srcRow, "AIType").equals(aiType)
                        && getMainFooter().getLong(srcRow, "settleVirDeptId") == virDeptId;
            }
        };
        delete.action();
    }

    /**
     * Rebuilds both footer tables from the document tables for one creditor. Each match goes
     * through an addRow event before its row is copied in, so the table's add-row handling runs
     * for it. A row is copied only when the event reports success and returns an index above 0.
     */
    public void refreshUIFooterData(String aiType, long aiId, long virDeptId) {
        getTableModel("subFTDepoUsed").clear();
        getTableModel("subFTInvSetDepoRec").clear();
        EditTable depoUsedETable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
        EditTable settlementETable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
        // With no creditor selected (empty type or id 0), the footers are left cleared and only
        // reloaded.
        if (!StringLib.isEmpty(aiType) && aiId != 0) {
            if (getDepo() != null && getDepo().size() > 0) {
                for (int i = 1; i <= getDepo().size(); i++) {
                    if (getDepo().getLong(i, "applyAIId") == aiId
                            && getDepo().getString(i, "AIType").equals(aiType)
                            && getDepo().getLong(i, "applyVirDeptId") == virDeptId) {
                        boolean flag; // false: no event is triggered/ no row is added
                        int rowIndex = -1;
                        flag = getTableModel("subFTDepoUsed").triggerTableEvent(depoUsedETable, TableAction.ActionType.addRow);

                        if (flag) { // row added
                            rowIndex = depoUsedETable.getNewIndex();
                            if (rowIndex > 0) // acceptable row number, i.e. > 0
                                SqlTableLib.copyRow(i, getDepo(), rowIndex, subFTDepoUsed); // copy
                        }
                    }
                }
            }

            if (getMainFooter() != null && getMainFooter().size() > 0) {
                for (int i = 1; i <= getMainFooter().size(); i++) {
                    if (getMainFooter().getLong(i, "settleAIId") == aiId
                            && getMainFooter().getString(i, "AIType").equals(aiType)
                            && getMainFooter().getLong(i, "settleVirDeptId") == virDeptId) {
                        boolean flag; // false: no event is triggered/ no row is added
                        int rowIndex = -1;
                        flag = getTableModel("subFTInvSetDepoRec").triggerTableEvent(settlementETable, TableAction.ActionType.addRow);

                        if (flag) { // row added
                            rowIndex = settlementETable.getNewIndex();
                            if (rowIndex > 0) // acceptable row number, i.e. > 0
                                SqlTableLib.copyRow(i, getMainFooter(), rowIndex, subFTInvSetDepoRec); // copy
                        }
                    }
                }
            }
            // One extra blank row is added at the end of each footer for new entry. The AIId != 0
            // check on save drops it.
            getTableModel("subFTDepoUsed").triggerTableEvent(depoUsedETable, TableAction.ActionType.addRow);
            getTableModel("subFTInvSetDepoRec").triggerTableEvent(settlementETable, TableAction.ActionType.addRow);
        }

        MacWebUtil.reloadEditTable("subFTDepoUsed");
        MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
    }

    private void deleteDBDbt(String aiType, long aiId, long virDeptId) {
        ITableDelete dbtDelete = new TableDeleteAdapter(getDbt()) {

            @Override
            public boolean condition() {
                return getDbt().getLong(srcRow, "AIId") == aiId
                        && getDbt().getString(srcRow, "AIType").equals(aiType)
                        && getDbt().getLong(srcRow, "virDeptId") == virDeptId;
            }
        };
        dbtDelete.action();
    }

    /**
     * Resets a creditor row to its defaults: zero totals, the dbt fields set to null, c_d set to
     * 1, the domestic currency at rate 1, and the cheque date set to the document tDate.
     */
    public void clearCreditorDetailsOtherFields(int rowIndex) {
        SqlTable multipaycreditor = getCreditorDetails();
        multipaycreditor.setValue(rowIndex, "payId", 0L);

        multipaycreditor.setValue(rowIndex, "petAmt", 0.0);
        multipaycreditor.setValue(rowIndex, "ttlDrAmt", 0.0);
        multipaycreditor.setValue(rowIndex, "ttlCrAmt", 0.0);
        multipaycreditor.setValue(rowIndex, "ttlSetAmt", 0.0);
        multipaycreditor.setValue(rowIndex, "ttlEDiscAmt", 0.0);
        multipaycreditor.setValue(rowIndex, "depoUsed", 0.0);
        multipaycreditor.setValue(rowIndex, "drAmt", 0.0);
        for (String field : dbtFields)
            multipaycreditor.setValue(rowIndex, field, null);
        multipaycreditor.setValue(rowIndex, "dbtIndex", 0);
        multipaycreditor.setValue(rowIndex, "c_d", 1);
        multipaycreditor.setValue(rowIndex, "curId", getDomCurId());
        multipaycreditor.setValue(rowIndex, "rate", 1);
        multipaycreditor.setValue(rowIndex, "chequeDate", getMainData().getValue(1, "tDate"));
    }

    /**
     * Rows outside 1..size keep an empty type and id 0. In that case updateUIFooterToDBTable only
     * deletes rows keyed to that empty creditor.
     */
    public void changeShowDetails(int fromRowIndex, int toRowIndex) {
        String fromAIType = "";
        long fromAIId = 0;
        long fromVirDeptId = 0;
        String toAIType = "";
        long toAIId = 0;
        long toVirDeptId = 0;

        if (fromRowIndex > 0 && fromRowIndex <= getCreditorDetails().size()) {
            fromAIType = getCreditorDetails().getString(fromRowIndex, "AIType");
            fromAIId = getCreditorDetails().getLong(fromRowIndex, "AIId");
            fromVirDeptId = getCreditorDetails().getLong(fromRowIndex, "virDeptId");
        }
        if (toRowIndex > 0 && toRowIndex <= getCreditorDetails().size()) {
            toAIType = getCreditorDetails().getString(toRowIndex, "AIType");
            toAIId = getCreditorDetails().getLong(toRowIndex, "AIId");
            toVirDeptId = getCreditorDetails().getLong(toRowIndex, "virDeptId");
        }
        changeShowDetails(fromRowIndex, fromAIType, fromAIId, fromVirDeptId, toRowIndex, toAIType, toAIId, toVirDeptId);
    }

    /**
     * Finds both row indexes by matching AIType, AIId and virDeptId. A key with no match stays at
     * 0. If the same key appears more than once, the last matching row wins.
     */
    public void changeShowDetails(String fromAIType, long fromAIId, long fromVirDeptId,
                                  String toAIType, long toAIId, long toVirDeptId) {
        if (getCreditorDetails() != null && getCreditorDetails().size() > 0) {
            int fromRowIndex = 0;
            int toRowIndex = 0;
            for (int i = 1; i <= getCreditorDetails().size(); i++) {
                String aiType = getCreditorDetails().getString(i, "AIType");
                long aiId = getCreditorDetails().getLong(i, "AIId");
                long virDeptId = getCreditorDetails().getLong(i, "virDeptId");

                if (aiType.equals(fromAIType) && aiId == fromAIId && virDeptId == fromVirDeptId)
                    fromRowIndex = i;
                if (aiType.equals(toAIType) && aiId == toAIId && virDeptId == toVirDeptId)
                    toRowIndex = i;
            }
            changeShowDetails(fromRowIndex, toRowIndex);
        } else {
            changeShowDetails(0, "", 0, 0, 0, "", 0, 0);
        }
    }

    /**
     * Order matters here. The footer of the row being left is saved first, while subFT tables
     * still hold its data. Only then are the details flags switched and the footers refilled for
     * the new row.
     */
    public void changeShowDetails(int fromRowIndex, String fromAIType, long fromAIId, long fromVirDeptId,
                                  int toRowIndex, String toAIType, long toAIId, long toVirDeptId) {
        updateUIFooterToDBTable(fromAIType, fromAIId, fromVirDeptId);
        // A row index of 0 means no row, and its flag is still written through setValue.
        getCreditorDetails().setValue(fromRowIndex, "showDetails", false);
        getCreditorDetails().setValue(toRowIndex, "showDetails", true);
        EditTable eTable = (EditTable) WebUtil.findComponent("multipaycreditor");
        if (fromRowIndex > 0 && fromRowIndex <= getCreditorDetails().size()) {
            eTable.fireTableRowUpdate(getTableModel("multipaycreditor").getRowId(fromRowIndex));
        }

        // The selected row is reset even when toRowIndex is 0, which clears the selected creditor
        // id, type and virDeptId.
        if (toRowIndex <= getCreditorDetails().size()) {
            if (toRowIndex > 0) {
                eTable.fireTableRowUpdate(getTableModel("multipaycreditor").getRowId(toRowIndex));
            }
            setSelectedRow(toRowIndex);
        }
        refreshUIFooterData(toAIType, toAIId, toVirDeptId);
    }

    /**
     * Clears the table and adds back the single blank entry row that the footer is expected to
     * hold.
     */
    private void clearCurSettlementFooter() {
        getTableModel("subFTInvSetDepoRec").clear();
        EditTable settlementETable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
        getTableModel("subFTInvSetDepoRec").triggerTableEvent(settlementETable, TableAction.ActionType.addRow);
    }

    private void clearCurDepoUseFooter() {
        getTableModel("subFTDepoUsed").clear();
        EditTable depoUsedETable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
        getTableModel("subFTDepoUsed").triggerTableEvent(depoUsedETable, TableAction.ActionType.addRow);
    }

    /**
     * Fills the settlement amount for a footer row only when its amt is still 0, so a value the
     * user already entered is never overwritten. Available balance is credit minus debit plus
     * deposit used minus amounts already settled for the selected creditor.
     */
    public void autoSettleTopDown(int rowIndex) {
        SqlTable recregt = subFTInvSetDepoRec;
        if (recregt.getDouble(rowIndex, "amt") != 0)
            return;

        double ttlDebitAmt = calDbtAmt("debit", selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
        double ttlCreditAmt = calDbtAmt("credit", selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
        double ttlDepositUsed = calCreditorDepoAppliedAmt(selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
        boolean fullySettle = false;
        // With no credit and no deposit used there is nothing to limit against, so the row is
        // settled in full for its whole balance.
        if (ttlCreditAmt + ttlDepositUsed > 0) {
            double ttlInvoiceSettled = calCreditorSettledAmt(selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
            double availBal = ttlCreditAmt - ttlDebitAmt + ttlDepositUsed - ttlInvoiceSettled;
            // An exhausted or negative balance against an outstanding bal zeroes the row first,
            // and then still falls through to full settlement below.
            if (availBal <= 0 && recregt.getDouble(rowIndex, "bal") > 0) {
                recregt.setValue(rowIndex, "amt", 0);
                recregt.setValue(rowIndex, "curDomAmt", 0);
                recregt.setValue(rowIndex, "domAmt", 0);
                fullySettle = true;
            } else {
                // When the row is still inside the early discount period, the balance is grossed
                // up so that the amount after discount fits. For example, availBal 98 with
                // eDiscRate 2 gives 98 / 0.98 = 100.
                if (subFTInvSetDepoRec.getValue(rowIndex, "cpDate") != null &&
                        ((java.util.Date) subFTInvSetDepoRec.getValue(rowIndex, "cpDate"))
                                .compareTo((java.util.Date) getMainData().getValue(1, "tDate")) >= 0) {
                    // An eDiscRate of 100 makes the divisor zero, which gives an infinite or NaN
                    // balance.
                    availBal = availBal / (1 - subFTInvSetDepoRec.getDouble(rowIndex, "eDiscRate") / 100);
                }
                // bal is converted with the row rate before it is compared with availBal, so both
                // sides are in the same unit.
                double amt = MathLib.round(recregt.getDouble(rowIndex, "bal") * recregt.getDouble(rowIndex, "rate"),
                        getAmtDecimal());
                // Partial settlement: amt is capped at availBal converted back through rate, and
                // curDomAmt is then recomputed from the rounded amt rather than taken from
                // availBal.
                if (amt > availBal) {
                    recregt.setValue(rowIndex, "amt", MathLib.round(availBal / recregt.getDouble(rowIndex, "rate"),
                            getAmtDecimal()));
                    recregt.setValue(rowIndex, "curDomAmt", MathLib.round(
                            recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    // Invoices take their domestic amount at the invoice's own rate (invRate).
                    // Other settle types reuse the current-rate figure.
                    if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
                        recregt.setValue(rowIndex, "domAmt", MathLib.round(
                                recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "invRate"),
                                getAmtDecimal()));
                    } else {
                        recregt.setValue(rowIndex, "domAmt", recregt.getDouble(rowIndex, "curDomAmt"));
                    }
                } else {
                    fullySettle = true;
                }
            }
        } else {
            fullySettle = true;
        }

        // Full settlement sets amt to bal. Only invoice rows get their early discount recomputed
        // here.
        if (fullySettle) {
            recregt.setValue(rowIndex, "amt", recregt.getDouble(rowIndex, "bal"));
            recregt.setValue(rowIndex, "curDomAmt",
                    MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"),
                            getAmtDecimal()));
            if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
                double domAmt = 0;
                domAmt = MathLib.round(
                        recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "invRate"), getAmtDecimal());
                recregt.setValue(rowIndex, "domAmt", domAmt);
                reCalEarlyDiscountAmt(rowIndex);
            } else {
                recregt.setValue(rowIndex, "domAmt",
                        MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"),
                                getAmtDecimal()));
            }
        }
    }
}
