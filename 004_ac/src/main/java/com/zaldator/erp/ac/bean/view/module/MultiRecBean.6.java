package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.WebUtil;
import java.util.Date;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Backs the multi-debtor receipt screen. One debtor at a time is edited in two working tables; the
 * other debtors' figures are read from the stored footers.
 */
@ManagedBean(name = "acMultiRec")
@ViewScoped
public class MultiRecBean extends MacAcCalcModuleBean {

    /**
     * These three fields together are the key of the debtor loaded into the working tables. Every
     * cal* method compares all three to decide which table to read.
     */
    private long selectedDebtorId = 0;
    private long selectedDebtorVirDeptId = 0;
    private String selectedAIType = "";

    /**
     * Working copy of the selected debtor's applied deposits. It replaces getDepo() in the
     * calculations while that debtor is selected.
     */
    private SqlTable subFTDepoUsed = new SqlTable();
    /**
     * Working copy of the selected debtor's invoice and deposit settlement rows. It replaces
     * getMainFooter() while that debtor is selected.
     */
    private SqlTable subFTInvSetDepoRec = new SqlTable();

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if ("subFTInvSetDepoRec".equals(tableName)) {
            // This check comes before the isRef check. A deposit row's AI columns stay editable
            // even when the row is referenced, and an invoice row's AI columns never are. Rows of
            // any other settle type fall through.
            if (columnName.matches("AI\\d+$")) {
                if ("deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                    return true;
                } else if ("invoice".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                    return false;
                }
            }
            // A referenced deposit row is read-only for every column below.
            if ("deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType")) && this.subFTInvSetDepoRec.getBoolean(rowIndex, "isRef")) {
                return false;
            }
            if (this.isIn(columnName, "curId")) {

                // Currency can be chosen only on a deposit row that has no source transaction type
                // yet.
                return "deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))
                        && "".equals(this.subFTInvSetDepoRec.getString(rowIndex, "sTranType"));
            } else if (this.isIn(columnName, "rate")) {
                // The rate is editable only for a foreign currency. A domestic-currency row keeps
                // its rate fixed.
                return this.subFTInvSetDepoRec.getLong(rowIndex, "curId") != getDomCurId();
            } else if (this.isIn(columnName, "eDiscAmtMax", "eDiscAmtUsed", "eDiscAmtAvail", "eDiscAmt", "domEDiscAmt")) {
                if ("deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                    return false;
                }
                if (this.isIn(columnName, "eDiscAmt")) {
                    // Early discount is editable only while the discount date is on or after the
                    // transaction date. A null cpDate makes it read-only. assign_date applies the
                    // same rule and zeroes rows that fail it.
                    return this.subFTInvSetDepoRec.getValue(rowIndex, "cpDate") != null
                            && ((Date) this.subFTInvSetDepoRec.getValue(rowIndex, "cpDate")).compareTo((Date) this.getMainData().getValue(1, "tDate")) >= 0;
                }
            } else if ("sTranId".equals(columnName)) {
                // The parent's rule must allow the cell first. The checks below can only narrow it
                // further.
                boolean isContinue = super.footerCellEditable(tableName, rowIndex, columnName);
                if (!isContinue) {
                    return false;
                }
                // No source transaction can be picked until a debtor is selected, and then only
                // after a source type is set.
                if (this.selectedDebtorId <= 0) {
                    return false;
                }
                if (!"deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                    if ("".equals(this.subFTInvSetDepoRec.getString(rowIndex, "sTranType"))) {
                        return false;
                    }
                    return true;
                } else {
                    if ("".equals(this.subFTInvSetDepoRec.getString(rowIndex, "sTranType"))) {
                        return false;
                    }
                    // A deposit row can take a source transaction only for the "cus" type and only
                    // when the ce01_trdg app is present.
                    return "cus".equals(this.subFTInvSetDepoRec.getString(rowIndex, "AIType")) && AppManager.getApp("ce01_trdg") != null;
                }
            } else if ("AIId".equals(columnName)) {
                if (this.getSelectedDebtorId() > 0) {
                    return true;
                } else {
                    return false;
                }
            } else if ("sTranType".equals(columnName)) {
                if (this.selectedDebtorId <= 0) {
                    return false;
                }
            }
        } else if ("subFTDepoUsed".equals(tableName)) {
            if (this.isIn(columnName, "rate")) {
                return this.subFTDepoUsed.getLong(rowIndex, "curId") != getDomCurId();
            } else if ("domDepoAmt".equals(columnName)) {
                // Editing the domestic amount of an applied deposit depends on a business-entity
                // setting.
                return FinanceUtil.isAllowEditDomAmt(getBeId());
            }
        } else if ("multirecdebtor".equals(tableName)) {
            SqlTable multirecdebtor = getDebtorDetails();
            if ("loadGroupCo".equals(columnName)) {
                return MacUtil.isEnabledGroupCo(getBeId());
            } else if ("rate".equals(columnName)) {
                return multirecdebtor.getLong(rowIndex, "curId") != MacUtil.getDomCurId(Long.valueOf(getBeId()));
            } else if ("curId".equals(columnName)) {
                // Debtors with a fixed currency keep it.
                return !multirecdebtor.getBoolean(rowIndex, "isFixedCur");
            } else if ("slmId".equals(columnName)) {
                // A salesman can be set only once the row has an account.
                return multirecdebtor.getLong(rowIndex, "accId") != 0;
            }
        }
        // Any column not decided above follows the parent's rules.
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public String getFooterCellStyleClass(String tableName, int rowIndex, String columnName) {
        return super.getFooterCellStyleClass(tableName, rowIndex, columnName);
    }

    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        // The key is read and the dependent deposit, footer and debit/credit rows are removed
        // before the parent deletes the debtor row. After that the key can no longer be read.
        if (tableName.equals("multirecdebtor")) {
            SqlTable multirecdebtor = getDebtorDetails();
            long aiId = multirecdebtor.getLong(rowIndex, "AIId");
            String aiType = multirecdebtor.getString(rowIndex, "AIType");
            long virDeptId = multirecdebtor.getLong(rowIndex, "virDeptId");
            this.deleteDBDepo(aiType, aiId, virDeptId);
            this.deleteDBMainFooter(aiType, aiId, virDeptId);
            this.deleteDBDbt(aiType, aiId, virDeptId);

            // If the deleted debtor was the one loaded, the selection resets to row 0 and the
            // working tables are cleared. This stops them from showing a removed debtor.
            if (getSelectedDebtorRow() == rowIndex) {
                this.setSelectedDebtorRow(0);
                refreshUIFooterData("", 0, 0);
            }
            MacWebUtil.reloadEditTable("subFTDepoUsed");
            MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
        }
        return super.beforeFooterDelete(tableName, rowIndex);
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        // Removing a row from a working table changes that debtor's totals. The debtor grid is
        // recalculated and reloaded, and summary fields are refreshed after every delete.
        if ("subFTInvSetDepoRec".equals(tableName) || "subFTDepoUsed".equals(tableName)) {
            this.updateAllDebtorDetails();
            MacWebUtil.reloadEditTable("multirecdebtor");
        }
        calSummaryFields();
    }

    public void updateLabel() {
        String sym = getDomSym();
        this.setDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ")");
        this.setCurDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
        this.setFooterAmtLabel(CawGlobal.getMess("ce01_ac.settledAmount") + "(" + sym + ")");
        this.setFooterCurDomAmtLabel(CawGlobal.getMess("ce01_ac.settledAmount") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
        this.setFooterDomEdiscAmtLabel(CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ")");
        this.setFooterCurDomEdiscAmtLabel(CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
    }

    /**
     * Returns "" when no domestic currency is set or the lookup finds none. Labels then show "()".
     */
    public String getDomSym() {
        String curSym = "";
        if (getDomCurId() != 0) {
            SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + getDomCurId());
            if (cur != null && cur.size() > 0) {
                // SqlTable rows are 1-based, so row 1 is the first record.
                curSym = cur.getValueStr(1, "sym");
            }
        }
        return curSym;
    }

    /**
     * True when any invoice in the working tables is dated after the transaction date. The user is
     * then asked, under the "dateChange" key, whether to clear the data. tDate is taken as
     * non-null.
     */
    private boolean isDateInvalid() {
        boolean isInvalid = false;
        Date tDate = (Date) getMainData().getValue(1, "tDate");

        long aiId = this.getSelectedDebtorId();
        if (aiId > 0) {
            for (int i = 1; i <= this.subFTInvSetDepoRec.size(); i++) {
                if (this.subFTInvSetDepoRec.getValue(i, "invDate") != null && tDate.compareTo((Date) this.subFTInvSetDepoRec.getValue(i, "invDate")) < 0) {
                    isInvalid = true;
                    break;
                }
            }
        }
        for (int i = 1; i <= this.subFTInvSetDepoRec.size(); i++) {
            if (this.subFTInvSetDepoRec.getValue(i, "invDate") != null && tDate.compareTo((Date) this.subFTInvSetDepoRec.getValue(i, "invDate")) < 0) {
                isInvalid = true;
                break;
            }
        }
        for (int i = 1; i <= this.subFTDepoUsed.size() && !isInvalid; i++) {
            if (this.subFTDepoUsed.getValue(i, "invDate") != null && tDate.compareTo((Date) this.subFTDepoUsed.getValue(i, "invDate")) < 0) {
                isInvalid = true;
                break;
            }
        }

        if (isInvalid) {
            WebUtil.askif("dateChange", CawGlobal.getMess("ce01_core.clearIncorrectDateData") + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
        }

        return isInvalid;
    }

    /**
     * Zeroes early discount on every row whose discount date is now before the transaction date.
     * This is done in both the stored footer and the working table, then the debtor totals are
     * refreshed.
     */
    private void assign_date() {
        SqlTable multirect = getMainFooter();
        for (int i = 1; i <= multirect.size(); i++) {
            if (multirect.getValue(i, "cpDate") != null && ((Date) multirect.getValue(i, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) < 0) {
                multirect.setValue(i, "eDiscAmt", 0);
                multirect.setValue(i, "domEDiscAmt", 0);
                multirect.setValue(i, "curDomEDiscAmt", 0);
            }
        }

        for (int i = 1; i <= this.subFTInvSetDepoRec.size(); i++) {
            if (this.subFTInvSetDepoRec.getValue(i, "cpDate") != null && ((Date) this.subFTInvSetDepoRec.getValue(i, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) < 0) {
                this.subFTInvSetDepoRec.setValue(i, "eDiscAmt", 0);
                this.subFTInvSetDepoRec.setValue(i, "domEDiscAmt", 0);
                this.subFTInvSetDepoRec.setValue(i, "curDomEDiscAmt", 0);
            }
        }
        // With an empty key and a true flag, the call is passed for all debtors rather than the
        // selected one.
        this.updateDebtorDetails("", 0, 0, true, false);
        MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
    }

    @Override
    public void assign_cur() {
        setRateField();
        setCurSym();
        updateSummaryUI();
    }

    /**
     * Rows for the selected debtor come from the working tables, and the rest from the stored
     * footers. This keeps unsaved edits in the result.
     */
    public double calDebtorDebitAmt(String aiTypeName, long AIId, long virDeptId) {
        SqlTable multirecdebtor = getDebtorDetails();

        SqlTable multirectCalTable = new SqlTable();
        SqlTable depoUsedCalTable = new SqlTable();
        double ttlCurDomSetAmt = 0.0;
        double ttlCurDomDepoUsedAmt = 0.0;
        double ttlCurDomDepoReceivedAmt = 0.0;

        // the selected debtor is edited in the working tables, the others are read from the stored footers
        if (this.selectedAIType.equals(aiTypeName) && this.selectedDebtorId == AIId && this.selectedDebtorVirDeptId == virDeptId) {
            multirectCalTable = this.subFTInvSetDepoRec;
            depoUsedCalTable = this.subFTDepoUsed;
        } else {
            multirectCalTable = getMainFooter();
            depoUsedCalTable = getDepo();
        }

        if (multirectCalTable != null && multirectCalTable.size() > 0) {
            for (int i = 1; i <= multirectCalTable.size(); i++) {
                // A row belongs to a debtor only when AIType, settleAIId and settleVirDeptId all
                // match. The same AIId under another type or virtual department is a different
                // debtor.
                if (multirectCalTable.getString(i, "AIType").equals(aiTypeName) && multirectCalTable.getLong(i, "settleAIId") == AIId && multirectCalTable.getLong(i, "settleVirDeptId") == virDeptId) {
                    if (multirectCalTable.getString(i, "settleType").equals("invoice")) {
                        ttlCurDomSetAmt += multirectCalTable.getDouble(i, "curDomAmt");
                    }
                    if (multirectCalTable.getString(i, "settleType").equals("deposit")) {
                        ttlCurDomDepoReceivedAmt += multirectCalTable.getDouble(i, "curDomAmt");
                    }
                }
            }
        }
        if (depoUsedCalTable != null && depoUsedCalTable.size() > 0) {
            for (int i = 1; i <= depoUsedCalTable.size(); i++) {
                // Applied deposits are keyed by applyAIId and applyVirDeptId, not by the settle
                // columns.
                if (depoUsedCalTable.getString(i, "AIType").equals(aiTypeName) && depoUsedCalTable.getLong(i, "applyAIId") == AIId && depoUsedCalTable.getLong(i, "applyVirDeptId") == virDeptId) {
                    ttlCurDomDepoUsedAmt += depoUsedCalTable.getDouble(i, "curDomDepoAmt");
                }
            }
        }

        double debitAmt = 0.0;
        // Only the first matching debtor row counts. If no row matches, the result is 0 even when
        // the footers hold amounts for that key.
        for (int i = 1; i <= multirecdebtor.size(); i++) {
            if (multirecdebtor.getLong(i, "AIId") == AIId && multirecdebtor.getString(i, "AIType").equals(aiTypeName) && multirecdebtor.getLong(i, "virDeptId") == virDeptId) {
                // The debtor's net amount is settled invoices minus early discount and debit
                // notes, plus credit notes and deposits received, minus deposits applied. For
                // example, 100 - 5 - 20 + 10 + 30 - 15 = 100.
                debitAmt = ttlCurDomSetAmt
                        - multirecdebtor.getDouble(i, "ttlEDiscAmt") - multirecdebtor.getDouble(i, "ttlDrAmt")
                        + multirecdebtor.getDouble(i, "ttlCrAmt") + ttlCurDomDepoReceivedAmt - ttlCurDomDepoUsedAmt;
                break;
            }
        }
        return debitAmt;
    }

    /**
     * Counts rows flagged settle. It is stored as a double in the "recCount" variable, and then
     * the summary is redrawn.
     */
    public void calRecordCount() {
        SqlTable multirect = getMainFooter();
        double recCount = 0;
        for (int i = 1; i <= multirect.size(); i++) {
            if (multirect.getBoolean(i, "settle")) {
                recCount += 1;
            }
        }
        this.setVariable("recCount", recCount);
        updateSummaryUI();
    }

    public double calDebtorSettledAmt(String AIType, long AIId, long virDeptId) {
        SqlTable multirect = new SqlTable();
        if (AIType.equals(this.selectedAIType) && AIId == this.selectedDebtorId && virDeptId == this.selectedDebtorVirDeptId) {
            multirect = this.subFTInvSetDepoRec;
        } else {
            multirect = getMainFooter();
        }

        double ttlDomSettledAmt = 0;
        for (int i = 1; i <= multirect.size(); i++) {
            if ("invoice".equals(multirect.getString(i, "settleType")) && multirect.getLong(i, "settleAIId") == AIId
                    && multirect.getString(i, "AIType").equals(AIType)
                    && multirect.getLong(i, "settleVirDeptId") == virDeptId) {
                ttlDomSettledAmt += multirect.getDouble(i, "curDomAmt");
            }
        }

        return ttlDomSettledAmt;
    }

    public double calDebtorReceivedAmt(String AIType, long AIId, long virDeptId) {
        SqlTable multirect = new SqlTable();
        if (AIType.equals(this.selectedAIType) && AIId == this.selectedDebtorId && virDeptId == this.selectedDebtorVirDeptId) {
            multirect = this.subFTInvSetDepoRec;
        } else {
            multirect = getMainFooter();
        }

        double ttlDomReceivedAmt = 0;
        for (int i = 1; i <= multirect.size(); i++) {
            if ("deposit".equals(multirect.getString(i, "settleType")) && multirect.getLong(i, "settleAIId") == AIId
                    && multirect.getString(i, "AIType").equals(AIType)
                    && multirect.getLong(i, "settleVirDeptId") == virDeptId) {
                ttlDomReceivedAmt += multirect.getDouble(i, "curDomAmt");
            }
        }

        return ttlDomReceivedAmt;
    }

    public double calDebtorEDiscAmt(String AIType, long AIId, long virDeptId) {
        SqlTable multirect = new SqlTable();
        if (AIType.equals(this.selectedAIType) && AIId == this.selectedDebtorId && virDeptId == this.selectedDebtorVirDeptId) {
            multirect = this.subFTInvSetDepoRec;
        } else {
            multirect = getMainFooter();
        }

        double ttlDomEDiscAmt = 0;
        for (int i = 1; i <= multirect.size(); i++) {
            if ("invoice".equals(multirect.getString(i, "settleType")) && multirect.getLong(i, "settleAIId") == AIId
                    && multirect.getString(i, "AIType").equals(AIType)
                    && multirect.getLong(i, "settleVirDeptId") == virDeptId) {
                ttlDomEDiscAmt += multirect.getDouble(i, "curDomEDiscAmt");
            }
        }

        return ttlDomEDiscAmt;
    }

    public double calDebtorDepoAppliedAmt(String AIType, long AIId, long virDeptId) {
        double ttlDomDepoAppliedAmt = 0;
        SqlTable depoFooter = new SqlTable();
        if (AIType.equals(this.selectedAIType) && AIId == this.selectedDebtorId && virDeptId == this.selectedDebtorVirDeptId) {
            depoFooter = this.subFTDepoUsed;
        } else {
            depoFooter = this.getDepo();
        }
        // Rows without a source transaction (sTranId 0) are not counted as applied.
        for (int i = 1; i <= depoFooter.size(); i++) {
            if (depoFooter.getLong(i, "sTranId") != 0 && depoFooter.getLong(i, "applyAIId") == AIId
                    && depoFooter.getString(i, "AIType").equals(AIType)
                    && depoFooter.getLong(i, "applyVirDeptId") == virDeptId) {
                ttlDomDepoAppliedAmt += depoFooter.getDouble(i, "curDomDepoAmt");
            }
        }
        return ttlDomDepoAppliedAmt;
    }

    /**
     * Totals all debtors, ignoring the key.
     */
    public double calDebtorDetailsAmt(String direction) {
        return this.calDbtAmt(direction, "", 0, 0, true);
    }

    public double calDbtAmt(String direction, String AIType, long AIId, long virDeptId) {
        return this.calDbtAmt(direction, AIType, AIId, virDeptId, false);
    }

    /**
     * A c_d of -1 counts as debit and 1 as credit. Any direction other than "debit" is treated as
     * credit. When isCalAll is true, the debtor key is ignored.
     */
    public double calDbtAmt(String direction, String AIType, long AIId, long virDeptId, boolean isCalAll) {
        double ttlDomAmt = 0;
        SqlTable multirecdbt = getDbt();
        for (int i = 1; i <= multirecdbt.size(); i++) {
            if (isCalAll || (multirecdbt.getLong(i, "AIId") == AIId && multirecdbt.getString(i, "AIType").equals(AIType) && multirecdbt.getLong(i, "virDeptId") == virDeptId)) {
                if ("debit".equals(direction)) {
                    if (multirecdbt.getInteger(i, "c_d") == -1) {
                        ttlDomAmt += multirecdbt.getDouble(i, "domAmt");
                    }
                } else {
                    if (multirecdbt.getInteger(i, "c_d") == 1) {
                        ttlDomAmt += multirecdbt.getDouble(i, "domAmt");
                    }
                }
            }
        }

        return ttlDomAmt;
    }

    public void clearMainFooter(int rowIndex) {
        clearMainFooter(rowIndex, false);
    }

    /**
     * Resets a working row to blank source data but keeps its settleType. When isClearAI is true,
     * the debtor on the row is cleared too.
     */
    public void clearMainFooter(int rowIndex, boolean isClearAI) {
        this.subFTInvSetDepoRec.setValue(rowIndex, "sTranId", 0L);
        this.subFTInvSetDepoRec.setValue(rowIndex, "sTranTypeMess", "");
        if (isClearAI) {
            this.subFTInvSetDepoRec.setValue(rowIndex, "AIId", 0L);
            this.subFTInvSetDepoRec.setValue(rowIndex, "AIName", "");
            this.subFTInvSetDepoRec.setValue(rowIndex, "settleAIId", 0L);
            this.subFTInvSetDepoRec.setValue(rowIndex, "settleAIName", "");
        }
        this.subFTInvSetDepoRec.setValue(rowIndex, "lot", "");
        // Dates are reset to the library's empty time, not null. The null checks on cpDate and
        // invDate elsewhere do not catch this value.
        this.subFTInvSetDepoRec.setValue(rowIndex, "invDate", DateLib.getEmptyTime());
        this.subFTInvSetDepoRec.setValue(rowIndex, "cpDate", DateLib.getEmptyTime());
        this.subFTInvSetDepoRec.setValue(rowIndex, "curId", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "invRate", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "rate", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "invNetAmt", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "paidAmt", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "bal", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "amt", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmtMax", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmtUsed", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmtAvail", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmt", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "domEDiscAmt", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "curDomEDiscAmt", 0);
    }

}
