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

@ManagedBean(name = "acMultiRec")
@ViewScoped
public class MultiRecBean extends MacAcCalcModuleBean {
    private String curDepoAmtLabel = "";
    private String footerCurDomAmtLabel = "";

    private long selectedDebtorId = 0;
    private long selectedDebtorVirDeptId = 0;
    private String selectedAIType = "";

    private SqlTable debtorNameTable = new SqlTable();

    private SqlTable subFTDepoUsed = new SqlTable();
    private SqlTable subFTInvSetDepoRec = new SqlTable();

    List<String> dbtFields = new ArrayList<>();


    /**
     * Looks up a display name for an account of the given type and id. Results are cached in
     * debtorNameTable, which is checked first and grows by one row per new lookup. Returns "" when
     * the type is unknown or the search finds nothing; misses are not cached, so they are searched
     * again on every call.
     */
    public String getDebtorName(String aiTypeName, long id) {
        if (debtorNameTable != null && debtorNameTable.size() > 0) {
            for (int i = 1; i <= debtorNameTable.size(); i++) {
                String curAIType = debtorNameTable.getString(i, "AIType");
                long curId = debtorNameTable.getLong(i, "id");
                if (curAIType.equals(aiTypeName) && curId == id) {
                    return debtorNameTable.getString(i, "desc");
                }
            }
        }
        AIType AIType = AITypeUtil.getAIType(aiTypeName);
        if (AIType != null) {
            String keyLookupType = AIType.getLookupType();
            List<FormatCond> conds = ListLib.newList();
            conds.add(ErpQueryUtil.simpleCond("id", "=", id + ""));
            SqlTable debtorInfo = ErpQueryUtil.searchWsData(keyLookupType, null, conds);
            if (debtorInfo != null && debtorInfo.size() > 0) {
                debtorNameTable.addRow();
                debtorNameTable.setValue(debtorNameTable.size(), "AIType", aiTypeName);
                debtorNameTable.setValue(debtorNameTable.size(), "id", id);
                debtorNameTable.setValue(debtorNameTable.size(), "code", debtorInfo.getString(1, "code"));
                // A non-empty language-specific "desc__lang" wins over the plain "desc".
                if (!StringLib.isEmpty(debtorInfo.getString(1, "desc__lang"))) {
                    debtorNameTable.setValue(debtorNameTable.size(), "desc", debtorInfo.getString(1, "desc__lang"));
                } else {
                    debtorNameTable.setValue(debtorNameTable.size(), "desc", debtorInfo.getString(1, "desc"));
                }
                return debtorNameTable.getString(debtorNameTable.size(), "desc");
            }
        }
        return "";
    }


    /**
     * Early discount only applies when "cpDate" is set and falls on or after the main record's
     * "tDate"; otherwise the existing discount fields are left unchanged. For example, amt 1000 at
     * eDiscRate 2 gives 20.00 before the cap.
     */
    private void reCalEarlyDiscountAmt(int rowIndex) {
        if (subFTInvSetDepoRec.getValue(rowIndex, "cpDate") != null && ((Date) subFTInvSetDepoRec.getValue(rowIndex, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0) {

            double eDiscAmt = MathLib.round(subFTInvSetDepoRec.getDouble(rowIndex, "amt") * subFTInvSetDepoRec.getDouble(rowIndex, "eDiscRate") / 100.0, getAmtDecimal());

            // A positive "eDiscAmtAvail" caps the discount from above. A zero or negative one acts
            // as a floor instead, via max, so the discount is never below it.
            if (subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail") > 0) {
                subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmt", MathLib.min(eDiscAmt, subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail")));
            } else {
                subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmt", MathLib.max(eDiscAmt, subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail")));
            }

            // Domestic discount uses "invRate", while the current-domestic discount uses "rate".
            // Both are rounded to the amount decimals after the discount itself has been capped.
            subFTInvSetDepoRec.setValue(rowIndex, "domEDiscAmt", MathLib.round(subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt") * subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), getAmtDecimal()));
            subFTInvSetDepoRec.setValue(rowIndex, "curDomEDiscAmt", MathLib.round(subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt") * subFTInvSetDepoRec.getDouble(rowIndex, "rate"), getAmtDecimal()));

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
        updateUIFooterToDBTable(selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);
    }

    /**
     * Writes the footer tables for one account back into the stored tables. Existing stored rows
     * for that key are deleted first, so repeated calls replace rather than duplicate.
     */
    public void updateUIFooterToDBTable(String aiType, long aiId, long virDeptId) {
        deleteDBDepo(aiType, aiId, virDeptId);
        ITableAppend depoAppendToDb = new TableAppendAuto(getDepo(), subFTDepoUsed) {
            @Override
            public boolean condition() {
                // Only rows for this exact type, id and virtual department are written, and rows
                // with "AIId" 0 are skipped. That drops the blank trailing row the footer always
                // carries.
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
        ITableDelete depoDelete = new TableDeleteAdapter(getDepo()) {
            @Override
            public boolean condition() {
                return getDepo().getLong(srcRow, "applyAIId") == aiId
                        && getDepo().getString(srcRow, "AIType").equals(aiType)
                        && getDepo().getLong(srcRow, "applyVirDeptId") == virDeptId;
            }
        };
        depoDelete.action();
    }

    private void deleteDBMainFooter(String aiType, long aiId, long virDeptId) {
        ITableDelete multirectDelete = new TableDeleteAdapter(getMainFooter()) {
            @Override
            public boolean condition() {
                return getMainFooter().getLong(srcRow, "settleAIId") == aiId
                        && getMainFooter().getString(srcRow, "AIType").equals(aiType)
                        && getMainFooter().getLong(srcRow, "settleVirDeptId") == virDeptId;
            }
        };
        multirectDelete.action();
    }


    /**
     * Rebuilds both footer tables from the stored rows of one account. With an empty type or a
     * zero id, the tables are only cleared and reloaded, without any blank row.
     */
    public void refreshUIFooterData(String aiType, long aiId, long virDeptId) {
        // clear
        getTableModel("subFTDepoUsed").clear();
        getTableModel("subFTInvSetDepoRec").clear();
        EditTable depoUsedETable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
        EditTable settlementETable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
        if (!StringLib.isEmpty(aiType) && aiId != 0) {
            if (getDepo() != null && getDepo().size() > 0) {
                for (int i = 1; i <= getDepo().size(); i++) {
                    //find matching debtor
                    if (getDepo().getLong(i, "applyAIId") == aiId
                            && getDepo().getString(i, "AIType").equals(aiType)
                            && getDepo().getLong(i, "applyVirDeptId") == virDeptId) {
                        int rowIndex = -1;
                        // firstly addrow
                        boolean flag = getTableModel("subFTDepoUsed").triggerTableEvent(depoUsedETable, TableAction.ActionType.addRow);
                        if (flag) {
                            // get new row index
                            rowIndex = depoUsedETable.getNewIndex();
                            if (rowIndex > 0) {
                                SqlTableLib.copyRow(i, getDepo(), rowIndex, subFTDepoUsed);
                            }
                        }
                    }
                }
            }
            if (getMainFooter() != null && getMainFooter().size() > 0) {
                for (int i = 1; i <= getMainFooter().size(); i++) {
                    //find matching debtor
                    if (getMainFooter().getLong(i, "settleAIId") == aiId
                            && getMainFooter().getString(i, "AIType").equals(aiType)
                            && getMainFooter().getLong(i, "settleVirDeptId") == virDeptId) {
                        int rowIndex = -1;
                        // firstly addrow
                        boolean flag = getTableModel("subFTInvSetDepoRec").triggerTableEvent(settlementETable, TableAction.ActionType.addRow);
                        if (flag) {
                            // get new row index
                            rowIndex = settlementETable.getNewIndex();
                            if (rowIndex > 0) {
                                SqlTableLib.copyRow(i, getMainFooter(), rowIndex, subFTInvSetDepoRec);
                            }
                        }
                    }
                }
            }

            // add blank row for front end.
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
     * Resets a debtor-detail row to defaults. Currency becomes domestic with rate 1, and the
     * cheque date becomes the main transaction date. Every name listed in dbtFields is set to
     * null.
     */
    public void clearDebtorDetailsOtherFields(int rowIndex) {
        SqlTable multirecdebtor = getDebtorDetails();
        multirecdebtor.setValue(rowIndex, "recId", 0L);
        multirecdebtor.setValue(rowIndex, "retAmt", 0.0);

        multirecdebtor.setValue(rowIndex, "ttlDrAmt", 0.0);
        multirecdebtor.setValue(rowIndex, "ttlCrAmt", 0.0);
        multirecdebtor.setValue(rowIndex, "ttlSetAmt", 0.0);
        multirecdebtor.setValue(rowIndex, "ttlEDiscAmt", 0.0);
        multirecdebtor.setValue(rowIndex, "depoUsed", 0.0);
        multirecdebtor.setValue(rowIndex, "diffAmt", 0.0);

        for (String field : dbtFields) {
            multirecdebtor.setValue(rowIndex, field, null);
        }


        multirecdebtor.setValue(rowIndex, "dbtIndex", 0);
        multirecdebtor.setValue(rowIndex, "c_d", -1);
        multirecdebtor.setValue(rowIndex, "curId", getDomCurId());
        multirecdebtor.setValue(rowIndex, "rate", 1);
        multirecdebtor.setValue(rowIndex, "chequeDate", getMainData().getValue(1, "tDate"));
    }


    /**
     * Index form: keys are read only for indexes within 1..size of the debtor details.
     * Out-of-range sides get an empty type and zero ids.
     */
    public void changeShowDetails(int fromRowIndex, int toRowIndex) {
        String fromAIType = "";
        long fromAIId = 0, fromVirDeptId = 0;
        String toAIType = "";
        long toAIId = 0, toVirDeptId = 0;

        if (fromRowIndex > 0 && fromRowIndex <= getDebtorDetails().size()) {
            fromAIType = getDebtorDetails().getString(fromRowIndex, "AIType");
            fromAIId = getDebtorDetails().getLong(fromRowIndex, "AIId");
            fromVirDeptId = getDebtorDetails().getLong(fromRowIndex, "virDeptId");
        }
        if (toRowIndex > 0 && toRowIndex <= getDebtorDetails().size()) {
            toAIType = getDebtorDetails().getString(toRowIndex, "AIType");
            toAIId = getDebtorDetails().getLong(toRowIndex, "AIId");
            toVirDeptId = getDebtorDetails().getLong(toRowIndex, "virDeptId");
        }

        changeShowDetails(fromRowIndex, fromAIType, fromAIId, fromVirDeptId, toRowIndex, toAIType, toAIId, toVirDeptId);

    }

    /**
     * Key form: finds the rows matching each key. If a key matches several rows, the last one
     * wins. No match leaves that index 0.
     */
    public void changeShowDetails(String fromAIType, long fromAIId, long fromVirDeptId, String toAIType, long toAIId, long toVirDeptId) {
        if (getDebtorDetails() != null && getDebtorDetails().size() > 0) {
            int fromRowIndex = 0, toRowIndex = 0;
            for (int i = 1; i <= getDebtorDetails().size(); i++) {
                String aiType = getDebtorDetails().getString(i, "AIType");
                long aiId = getDebtorDetails().getLong(i, "AIId");
                long virDeptId = getDebtorDetails().getLong(i, "virDeptId");
                if (aiType.equals(fromAIType) && aiId == fromAIId && virDeptId == fromVirDeptId) {
                    fromRowIndex = i;
                }
                if (aiType.equals(toAIType) && aiId == toAIId && virDeptId == toVirDeptId) {
                    toRowIndex = i;
                }
            }
            changeShowDetails(fromRowIndex, toRowIndex);
        } else {
            changeShowDetails(0, "", 0, 0, 0, "", 0, 0);
        }
    }

    /**
     * Order matters here. The current footer is saved under the "from" key before the selection
     * moves and the footer is reloaded for the "to" key. Reloading first would discard the user's
     * unsaved footer edits.
     */
    public void changeShowDetails(int fromRowIndex, String fromAIType, long fromAIId, long fromVirDeptId, int toRowIndex, String toAIType, long toAIId, long toVirDeptId) {
        updateUIFooterToDBTable(fromAIType, fromAIId, fromVirDeptId);
        if (fromRowIndex > 0) {
            getDebtorDetails().setValue(fromRowIndex, "showDetails", false);
        }
        if (toRowIndex > 0) {
            getDebtorDetails().setValue(toRowIndex, "showDetails", true);
        }
        EditTable eTable = (EditTable) WebUtil.findComponent("multirecdebtor");
        if (fromRowIndex > 0 && fromRowIndex <= getDebtorDetails().size()) {
            eTable.fireTableRowUpdate(getTableModel("multirecdebtor").getRowId(fromRowIndex));
        }
        // A toRowIndex of 0 still updates the selected row; only indexes beyond the table size are
        // skipped.
        if (toRowIndex <= getDebtorDetails().size()) {
            if (toRowIndex > 0) {
                eTable.fireTableRowUpdate(getTableModel("multirecdebtor").getRowId(toRowIndex));
            }
            setSelectedDebtorRow(toRowIndex);
        }


        refreshUIFooterData(toAIType, toAIId, toVirDeptId);
    }

    public long getSelectedDebtorVirDeptId() {
        return selectedDebtorVirDeptId;
    }

    public void setSelectedDebtorVirDeptId(long selectedDebtorVirDeptId) {
        this.selectedDebtorVirDeptId = selectedDebtorVirDeptId;
    }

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
     * Fills an empty settlement row top-down from what the selected debtor still has available. A
     * row whose "amt" is already non-zero is left alone. Falls back to settling the whole "bal"
     * when the debtor has no debit or deposit total, or when the balance fits within what is
     * available.
     */
    public void autoSettleTopDown(int rowIndex) {
        SqlTable recregt = subFTInvSetDepoRec;
        if (recregt.getDouble(rowIndex, "amt") != 0) {
            // means has amount not need set top down
            return;
        }
        double ttlDebitAmt = calDbtAmt("debit", selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);
        double ttlCreditAmt = calDbtAmt("credit", selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);
        double ttlDepositUsed = calDebtorDepoAppliedAmt(selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);

        boolean fullySettle = false;
        if (ttlDebitAmt + ttlDepositUsed > 0) {
            double ttlInvoiceSettled = calDebtorSettledAmt(selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);
            // Available amount = debits - credits + deposits used - amounts already settled. For
            // example, 1000 - 200 + 100 - 300 = 600 is left to spread over further rows.
            double availBal = ttlDebitAmt - ttlCreditAmt + ttlDepositUsed - ttlInvoiceSettled;

            // With nothing left and a positive balance on the row, the amounts are zeroed.
            // fullySettle is still set, so the block below overwrites them with the full "bal";
            // the zeroing here does not survive.
            if (availBal <= 0 && recregt.getDouble(rowIndex, "bal") > 0) {
                recregt.setValue(rowIndex, "amt", 0);
                recregt.setValue(rowIndex, "curDomAmt", 0);
                recregt.setValue(rowIndex, "domAmt", 0);
                fullySettle = true;
            } else {

                // When "cpDate" is on or after the transaction date the early discount applies.
                // The available amount is grossed up so that amount less discount still fits. For
                // example, 600 at a 5% rate gives 600 / 0.95 = 631.58.
                if (subFTInvSetDepoRec.getValue(rowIndex, "cpDate") != null && ((Date) subFTInvSetDepoRec.getValue(rowIndex, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0) {
                    availBal /= 1.0 - subFTInvSetDepoRec.getDouble(rowIndex, "eDiscRate") / 100.0;
                }
                // "bal" is compared in converted terms: bal * rate, rounded to the amount
                // decimals. Under the cap, "amt" is divided back by "rate", so a "rate" of 0 would
                // divide by zero.
                double amt = MathLib.round(recregt.getDouble(rowIndex, "bal") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal());
                if (amt > availBal) {
                    recregt.setValue(rowIndex, "amt", MathLib.round(availBal / recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    recregt.setValue(rowIndex, "curDomAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    // Invoice rows take their domestic amount at the invoice's own rate
                    // ("invRate"); other settle types reuse the current-rate amount.
                    if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
                        recregt.setValue(rowIndex, "domAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "invRate"), getAmtDecimal()));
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

        // A full settlement copies "bal" into "amt". Only invoice rows then get their early
        // discount recalculated; the capped branch above skips that step.
        if (fullySettle) {
            recregt.setValue(rowIndex, "amt", recregt.getDouble(rowIndex, "bal"));
            recregt.setValue(rowIndex, "curDomAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
            if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
                double domAmt = 0;
                domAmt = MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "invRate"), getAmtDecimal());
                recregt.setValue(rowIndex, "domAmt", domAmt);
                reCalEarlyDiscountAmt(rowIndex);
            } else {
                recregt.setValue(rowIndex, "domAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
            }
        }




    }


    /**
     * Moves debtor rows from one account key to another. Only the debtor rows are re-keyed. Stored
     * deposit and settlement rows for the old key are deleted, not moved.
     */
    public void changeIndividualInfo(String fromAIType, long fromAIId, long fromVirDeptId, String toAIType, long toAIId, long toVirDeptId) {
        deleteDBDepo(fromAIType, fromAIId, fromVirDeptId);
        deleteDBMainFooter(fromAIType, fromAIId, fromVirDeptId);
        if (getDbt() != null && getDbt().size() > 0) {
            for (int i = 1; i <= getDbt().size(); i++) {
                if (getDbt().getLong(i, "AIId") == fromAIId
                        && getDbt().getString(i, "AIType").equals(fromAIType)
                        && getDbt().getLong(i, "virDeptId") == fromVirDeptId) {
                    getDbt().setValue(i, "AIId", toAIId);
                    getDbt().setValue(i, "AIType", toAIType);
                    getDbt().setValue(i, "virDeptId", toVirDeptId);
                }
            }
        }
    }
    
}
