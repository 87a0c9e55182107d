package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.ac.bean.query.ApQueryUtil;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * View-scoped JSF bean for the multi-payment module; the footer tables below live as long as the
 * page view, so their rows persist between requests until the view is left.
 */
@ManagedBean(name = "acMultiPay")
@ViewScoped
public class MultiPayBean extends MacAcCalcModuleBean {

    /**
     * Working table behind the "subFTDepoUsed" edit table; deposit rows picked from lookups are
     * staged here before being applied.
     */
    private SqlTable subFTDepoUsed = new SqlTable();
    /**
     * Working table behind the "subFTInvSetDepoRec" edit table; public so the page and the lookup
     * callback can read its current row's sTranType.
     */
    public SqlTable subFTInvSetDepoRec = new SqlTable();

    /**
     * Resets one deposit footer row to empty values, keeping the row itself; rowIndex is 1-based
     * like every SqlTable access in this bean.
     */
    public void clearDepoFooter(int rowIndex) {
        subFTDepoUsed.setValue(rowIndex, "sTranId", 0L);
        subFTDepoUsed.setValue(rowIndex, "AIId", 0);
        subFTDepoUsed.setValue(rowIndex, "AIName", "");
        subFTDepoUsed.setValue(rowIndex, "applyAIId", 0L);
        subFTDepoUsed.setValue(rowIndex, "applyAIName", "");
        subFTDepoUsed.setValue(rowIndex, "applyAIId", 0);
        subFTDepoUsed.setValue(rowIndex, "applyAIName", "");
        subFTDepoUsed.setValue(rowIndex, "applyVirDeptId", 0L);
        subFTDepoUsed.setValue(rowIndex, "sTranType", "");
        subFTDepoUsed.setValue(rowIndex, "sTranTypeMess", "");
        subFTDepoUsed.setValue(rowIndex, "refType", "");
        subFTDepoUsed.setValue(rowIndex, "refTypeMess", "");
        subFTDepoUsed.setValue(rowIndex, "curId", 0);
        subFTDepoUsed.setValue(rowIndex, "rate", 0);
        subFTDepoUsed.setValue(rowIndex, "depositRate", 0);
        subFTDepoUsed.setValue(rowIndex, "depoReceived", 0);
        subFTDepoUsed.setValue(rowIndex, "depoUsed", 0);
        subFTDepoUsed.setValue(rowIndex, "depoBal", 0);
        subFTDepoUsed.setValue(rowIndex, "depoAmt", 0);
        subFTDepoUsed.setValue(rowIndex, "domDepoAmt", 0);
    }

    /**
     * Returns the opening exchange rate from curId to the domestic currency on the header's tDate.
     * 0 means no currency or no rate found, so callers multiplying by it get a zero domestic
     * amount rather than an error.
     */
    private double getRate(long curId) {
        if (curId == 0L) {
            return 0;
        }
        // Domestic currency converts at exactly 1 without a lookup.
        if (curId == getDomCurId()) {
            return 1;
        }
        SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(),
                getMainData().getValueStr(1, "tDate"));
        if (rateInfo != null && rateInfo.size() > 0) {
            return rateInfo.getDouble(1, "openRate");
        }
        return 0;
    }

    /**
     * Refreshes only the header summary fields so a footer edit does not re-render the whole form.
     */
    public void updateSummaryUI() {
        WebUtil.update(new String[]{"eDiscAmt",
                "depoAppliedAmt", "addDrAmt", "addCrAmt"});
    }

    /**
     * 1-based row of the footer being edited; set from lookup parameters and reused by later
     * dialog callbacks to know which row to fill.
     */
    private int currentRowIndex = 0;

    private String depoAmtLabel = "";
    private String footerAmtLabel = "";
    private String footerDomEdiscAmtLabel = "";
    private String footerCurDomEdiscAmtLabel = "";

    /**
     * Creditor currently chosen in the page; footerDefault copies these into new footer rows only
     * when the id is above 0 and the type is non-empty.
     */
    public long selectedCreditorId = 0;
    public long selectedCreditorVirDeptId = 0;
    public String selectedAIType = "";
    /**
     * Columns shared between dbt bank lines and a creditor row; copyRow uses the same list on both
     * sides.
     */
    List<String> dbtFields = new ArrayList<>();

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        // The parent handles its own dialogs first; the branches below only react to dialogs named
        // by this module.
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("blackStatus".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if (!hasTableData()) {
                }
            } else {
                // "No" on the blacklist prompt restores the creditor saved before the change; the
                // variable must hold a Long or the cast fails.
                getMainData().setLong(1, "AIId", (Long) getVariable("oldValue"));
                WebUtil.update(new String[]{getMTName() + "_AIId"});
            }
        } else if ("dateChange".equals(dialog.getDialogName())) {
            // Confirming a new date first drops footer rows dated after it, then recalculates, so
            // amounts are not computed from invalid rows.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                removeInvalidDateFooterRecord();
                assign_date();
            } else {
                // Rejecting the date change puts back the earlier date and re-renders just that
                // field.
                getMainData().setValue(1, "tDate", getVariable("oldDate"));
                WebUtil.update(new String[]{getMTName() + "_tDate"});
            }
        } else if (dialogName.startsWith("remmultipay_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remmultipay"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        } else if ("loadApInvoice".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacWebUtil.browseData((EditTable) WebUtil.findComponent("subFTInvSetDepoRec"), "sTranId", "subFTInvSetDepoRec_sTranId", true, currentRowIndex);
            }
        } else if ("cleartableInvoice".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearTableData("invoice");
                // After clearing, the browse starts at the footer's current size, i.e. the last
                // remaining row, or 0 when the table is empty.
                currentRowIndex = getMainFooter().size();
                MacWebUtil.browseData((EditTable) WebUtil.findComponent("subFTInvSetDepoRec"), "sTranId", "subFTInvSetDepoRec_sTranId", true, currentRowIndex);
            }
        } else if ("cleartableDeposit".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearTableData("deposit");
                currentRowIndex = getDepo().size();
                MacWebUtil.browseData((EditTable) WebUtil.findComponent("subFTDepoUsed"), "sTranId", "subFTDepoUsed_sTranId", true, currentRowIndex);
            }
        } else if ("cleartableVirDept".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearTableData("invoice");
                clearTableData("deposit");
            } else {
                getMainData().setLong(1, "virDeptId", (Long) getVariable("oldVirDeptId"));
                WebUtil.update(new String[]{getMTName() + "_virDeptId"});
            }
        } else if ("tablelookup".equals(dialogName)) {
            // Parameters stored when the lookup was opened; they carry the target row and which
            // field ("from") started it. A missing rowIndex makes parseInt fail.
            Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
            Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
            SqlTable lookupResult;
            if (retMap != null) {
                lookupResult = (SqlTable) retMap.get("data");
            } else {
                lookupResult = null;
            }

            // Stored even when null so later code never sees an earlier lookup's result.
            setVariable("currentTable", lookupResult);
            if (params != null) {
                int rowIndex = Integer.parseInt(params.get("rowIndex").toString());
                currentRowIndex = rowIndex;
                if (params.containsKey("from")) {
                    if (params.get("from").equals("multipayt_sTranId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK && lookupResult != null && lookupResult.size() > 0) {
                            final EditTable eTable = (EditTable) WebUtil.findComponent("multipayt");
                            // Splits the picked records by settleType into an invoice set and a
                            // deposit set with the same columns; records of any other type go to
                            // neither.
                            SqlTable invoiceResult = lookupResult.genEmptyTable();
                            ITableAppend invoiceAppend = new TableAppendAuto(invoiceResult, lookupResult) {
                                @Override
                                public boolean condition() {
                                    return "invoice".equals(lookupResult.getString(incRow, "settleType"));
                                }
                            };
                            invoiceAppend.action();
                            SqlTable depositResult = lookupResult.genEmptyTable();
                            ITableAppend depositAppend = new TableAppendAuto(depositResult, lookupResult) {
                                @Override
                                public boolean condition() {
                                    return "deposit".equals(lookupResult.getString(incRow, "settleType"));
                                }
                            };
                            depositAppend.action();
                            // Invoice records are applied only when the row's source transaction
                            // type is po, pdcoreSjob or prodSpjob; "--" counts as no type.
                            if (invoiceResult != null && invoiceResult.size() > 0 && !"--".equals(subFTInvSetDepoRec.getString(currentRowIndex, "sTranType")) &&
                                    MacUtil.isIn(subFTInvSetDepoRec.getString(currentRowIndex, "sTranType"),
                                            new String[]{"po", "pdcoreSjob", "prodSpjob"})) {
                                assign_footer_invoice(invoiceResult, currentRowIndex, selectedAIType,
                                        selectedCreditorId, selectedCreditorVirDeptId);
                            }
                            // Deposit records are applied only for apTran, apIni, pi, pdcoreSpi or
                            // prodSi rows, so one lookup can fill at most the part matching the
                            // row type.
                            if (depositResult != null && depositResult.size() > 0 &&
                                    MacUtil.isIn(subFTInvSetDepoRec.getString(currentRowIndex, "sTranType"),
                                            new String[]{"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
                                assign_footer_deposit(depositResult, currentRowIndex, selectedAIType,
                                        selectedCreditorId, selectedCreditorVirDeptId);
                            }
                            MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
                        }
                    } else if (params.get("from").equals("multipaydepo_sTranId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK && lookupResult != null && lookupResult.size() > 0) {
                            assign_depoUsedFooter(lookupResult, selectedAIType, selectedCreditorId,
                                    selectedCreditorVirDeptId);
                            MacWebUtil.reloadEditTable("subFTDepoUsed");
                        }
                    } else if (params.get("from").equals("multipaycreditor_accDesc")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            MacWebUtil.loadBjmFromDialog(dialog, getCreditorDetails(), "multipaycreditor", currentRowIndex, "accDesc");
                        }
                        // Reloaded even on cancel so the table shows its current state.
                        MacWebUtil.reloadEditTable("multipaycreditor");
                    } else if (params.get("from").equals("multipaycreditor_accId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            List<Integer> updatedRowIndexes = MacWebUtil
                                    .loadAcctIdFromDialog(dialog, getCreditorDetails(), "multipaycreditor", currentRowIndex, "accId");

                            EditTable eTable = (EditTable) WebUtil.findComponent("multipaycreditor");
                            // Only rows changed by the account load are redrawn, then sent as a
                            // partial update.
                            for (int i : updatedRowIndexes) {
                                eTable.fireTableRowUpdate(((EditTableModel)(eTable.getModel())).getRowId(i));
                            }
                            MacWebUtil.partialUpdateEditTable(eTable);
                        }
                    }
                }
            }
        } else if ("dbtTable".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>)dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable)retMap.get("data");
                // The dialog returns the creditor row and its AIId/AIType/virDeptId key;
                // ConvertLib turns the raw map values into typed fields.
                final int rowIndex= ConvertLib.toInteger(retMap.get("rowIndex"));
                final long AIId = ConvertLib.toLong(retMap.get("AIId"));
                final String AIType = ConvertLib.toString(retMap.get("AIType"));
                final long virDeptId = ConvertLib.toLong(retMap.get("virDeptId"));

                //delete old bank line from dbt data
                ITableDelete delete = new TableDeleteAdapter(getDbt()) {
                    @Override
                    public boolean condition() {
                        return MultiPayBean.this.getDbt().getLong(srcRow, "AIId") == AIId &&
                                MultiPayBean.this.getDbt().getString(srcRow, "AIType").equals(AIType) &&
                                MultiPayBean.this.getDbt().getLong(srcRow, "virDeptId") == virDeptId;
                    }
                };
                delete.action();

                //delete empty line from new bank line data
                delete = new TableDeleteAdapter(lookupResult) {
                    @Override
                    public boolean condition() {
                        // A bank line counts as empty if it has no account, a zero amount or the
                        // empty-time cheque date; such lines are dropped before saving. A null
                        // chequeDate would throw here.
                        return lookupResult.getLong(srcRow, "accId") == 0 ||
                                lookupResult.getDouble(srcRow, "amt") == 0  ||
                                ((Date)lookupResult.getValue(srcRow, "chequeDate")).compareTo(DateLib.getEmptyTime()) == 0;
                    }
                };
                delete.action();

                SqlTableLib.append(getDbt(), lookupResult);

                if (lookupResult.size() > 0) {
                    //copy first bank line into the creditor row
                    SqlTableLib.copyRow(1, lookupResult, dbtFields, rowIndex, getCreditorDetails(), dbtFields);
                } else {
                    //clear the creditor row's bank fields if no bank line remains
                    clearCreditorDetailsOtherFields(rowIndex);
                }
                // Runs in both cases so the creditor details match the new dbt state.
                updateCreditorDetails(AIType, AIId, virDeptId);
            }
        } else if ("askSaveDiff".equals(dialogName)) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            // On YES the save is allowed and the pending action is re-triggered by clicking its
            // button in the browser: "save" is rendered as a button, other actions as links.
            if ("YES".equals(status.name())) {
                setVariable("allowSave", true);
                ModuleAction.ActionType saveAction = (ModuleAction.ActionType) getVariable("saveAction");
                if (saveAction.name().equals("save")) {
                    FacesAssistant.getCurrentInstance().execute("if( $(\"button[data-action='" +
                            saveAction.name() + "']\").length>0 ){ $(\"button[data-action='" +
                            saveAction.name() + "']\")[0].click() }");
                } else {
                    FacesAssistant.getCurrentInstance().execute("if( $(\"a[data-action='" +
                            saveAction.name() + "']\").length>0 ){$(\"a[data-action='" +
                            saveAction.name() + "']\")[0].click() }");
                }
            } else {
                // On any other answer saving stays blocked and the form is redrawn.
                setVariable("allowSave", false);
                WebUtil.update(new String[]{"multiPayForm"});
            }
        }
    }

    @Override
    public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
        // This bean's own footer table is not known to the parent, so its combo options are built
        // from the local table.
        if ("subFTInvSetDepoRec".equals(tableName)) {
            return getFooterComboOption(subFTInvSetDepoRec, rowIndex, columnName);
        }
        return super.getFooterComboOption(tableName, rowIndex, columnName);
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        if ("subFTInvSetDepoRec".equals(tableName)) {
            // New invoice rows start unsettled, as type "invoice" for a vendor, then take the
            // selected creditor and type when one is set.
            subFTInvSetDepoRec.setValue(rowIndex, "settle", false);
            subFTInvSetDepoRec.setValue(rowIndex, "settleType", "invoice");
            subFTInvSetDepoRec.setValue(rowIndex, "isRef", false);
            subFTInvSetDepoRec.setValue(rowIndex, "AIType", "ven");
            subFTInvSetDepoRec.setValue(rowIndex, "lot", "");
            subFTInvSetDepoRec.setValue(rowIndex, "sourceType", ConvertLib.toString(getVariable("defaultSourceType")));
            if (selectedCreditorId > 0) {
                subFTInvSetDepoRec.setValue(rowIndex, "settleAIId", selectedCreditorId);
                subFTInvSetDepoRec.setValue(rowIndex, "settleAIName", getCreditorName(selectedAIType, selectedCreditorId));
                subFTInvSetDepoRec.setValue(rowIndex, "settleVirDeptId", selectedCreditorVirDeptId);
            }
            if (!StringLib.isEmpty(selectedAIType)) {
                subFTInvSetDepoRec.setValue(rowIndex, "AIType", selectedAIType);
            }
            // Runs last so finance defaults see the settle fields already filled.
            financeFooterDefault(subFTInvSetDepoRec, rowIndex);
        } else if ("subFTDepoUsed".equals(tableName)) {
            subFTDepoUsed.setValue(rowIndex, "apply", false);
            subFTDepoUsed.setValue(rowIndex, "AIType", "ven");
            if (selectedCreditorId > 0) {
                subFTDepoUsed.setValue(rowIndex, "applyAIId", selectedCreditorId);
                subFTDepoUsed.setValue(rowIndex, "applyAIName", getCreditorName(selectedAIType, selectedCreditorId));
                subFTDepoUsed.setValue(rowIndex, "applyVirDeptId", selectedCreditorVirDeptId);
            }
            if (!StringLib.isEmpty(selectedAIType)) {
                subFTDepoUsed.setValue(rowIndex, "AIType", selectedAIType);
            }
        } else if ("multipaycreditor".equals(tableName)) {
            boolean isLoadGroupCoOption = false;
            // loadGroupCo defaults on only when group companies are enabled for this business
            // entity and set to load by default.
            if (MacUtil.isEnabledGroupCo(getBeId())) {
                isLoadGroupCoOption = MacUtil.isDefaultLoadGroupCo(getBeId());
            }
            getCreditorDetails().setValue(rowIndex, "loadGroupCo", isLoadGroupCoOption);

            clearCreditorDetailsOtherFields(rowIndex);
            if (getVariable("otherAccTable") != null && getVariable("otherAccTable") instanceof SqlTable) {
                SqlTable accList = (SqlTable) getVariable("otherAccTable");
                if (accList != null && accList.size() > 0) {
                    // The first account in "otherAccTable" becomes the default; an account with
                    // its own currency marks the row as fixed-currency.
                    getCreditorDetails().setValue(rowIndex, "accId", accList.getValue(1, "id"));
                    getCreditorDetails().setValue(rowIndex, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accList, 1, "desc"));
                    if (accList.getLong(1, "curId") != 0) {
                        getCreditorDetails().setValue(rowIndex, "isFixedCur", true);
                    }
                }
            }
            // Copies analysis codes AI1..AInumAICode from the header so a new creditor row
            // inherits them.
            for (int k = 1; k <= ErpStaticVar.AICode.numAICode; ++k) {
                getCreditorDetails().setValue(rowIndex, "AI" + k, getMainData().getValue(1, "AI" + k));
            }
        }
    }

    /**
     * Deletes footer rows whose invDate is later than the header tDate; rows without invDate stay.
     * The loops run from the end so deleting a row does not shift rows not yet checked.
     */
    private void removeInvalidDateFooterRecord() {
        Date tDate = (Date) getMainData().getValue(1, "tDate");

        long aiId = getSelectedCreditorId();

        // The working footers are filtered only when a creditor is selected; the saved footers are
        // always filtered.
        if (aiId > 0 && subFTInvSetDepoRec != null && subFTInvSetDepoRec.size() > 0) {
            for (int i = subFTInvSetDepoRec.size(); i >= 1; i--) {
                if (subFTInvSetDepoRec.getValue(i, "invDate") != null && tDate.compareTo(
                        (Date) subFTInvSetDepoRec.getValue(i, "invDate")) < 0) {
                    subFTInvSetDepoRec.deleteRow(i);
                }
            }
        }

        SqlTable multipayt = getMainFooter();
        if (multipayt != null && multipayt.size() > 0) {
            for (int i = multipayt.size(); i >= 1; i--) {
                if (multipayt.getValue(i, "invDate") != null && tDate.compareTo((Date) multipayt.getValue(i, "invDate")) < 0) {
                    multipayt.deleteRow(i);
                }
            }
        }

        if (aiId > 0 && subFTDepoUsed != null && subFTDepoUsed.size() > 0) {
            for (int i = subFTDepoUsed.size(); i >= 1; i--) {
                if (subFTDepoUsed.getValue(i, "invDate") != null && tDate.compareTo(
                        (Date) subFTDepoUsed.getValue(i, "invDate")) < 0) {
                    subFTDepoUsed.deleteRow(i);
                }
            }
        }

        SqlTable multipaydepo = getDepo();
        if (multipaydepo != null && multipaydepo.size() > 0) {
            for (int i = multipaydepo.size(); i >= 1; i--) {
                if (multipaydepo.getValue(i, "invDate") != null && tDate.compareTo(
                        (Date) multipaydepo.getValue(i, "invDate")) < 0) {
                    multipaydepo.deleteRow(i);
                }
            }
        }

        MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
        MacWebUtil.reloadEditTable("subFTDepoUsed");
    }

    public String getDepoAmtLabel() {
        return depoAmtLabel;
    }

    public void setDepoAmtLabel(String depoAmtLabel) {
        this.depoAmtLabel = depoAmtLabel;
    }

    public String getFooterAmtLabel() {
        return footerAmtLabel;
    }

    public void setFooterAmtLabel(String footerAmtLabel) {
        this.footerAmtLabel = footerAmtLabel;
    }

    public String getFooterDomEdiscAmtLabel() {
        return footerDomEdiscAmtLabel;
    }

    public void setFooterDomEdiscAmtLabel(String footerDomEdiscAmtLabel) {
        this.footerDomEdiscAmtLabel = footerDomEdiscAmtLabel;
    }

    public String getFooterCurDomEdiscAmtLabel() {
        return footerCurDomEdiscAmtLabel;
    }

    public void setFooterCurDomEdiscAmtLabel(String footerCurDomEdiscAmtLabel) {
        this.footerCurDomEdiscAmtLabel = footerCurDomEdiscAmtLabel;
    }

    /**
     * Returns the remaining domestic balance of one AP transaction as of the header date,
     * excluding nothing by user or payment register (both passed as 0). Returns 0 when sTranId is
     * 0, sTranType is empty or no balance row comes back.
     */
    public double getActualRemainDomBalance(String AIType, long AIId, long sTranId, String sTranType) {
        double domRemainBalance = 0.0;

        long beId = this.getBeId();
        long uId = 0L;
        long payregId = 0L;
        long multiPayId = getMainData().getLong(1, "id");
        String tdate = DateLib.dateToString((Date) getMainData().getValue(1, "tDate"));

        if (sTranId != 0 && !"".equals(sTranType)) {
            List<SqlTable> myTables = ApQueryUtil.getActualRemainDomBalance(beId, uId, AIType, AIId, payregId, sTranId,
                    multiPayId, sTranType, tdate, getModule());
            if (myTables != null) {
                // Only the first returned table is used; its first row's "bal" is the balance.
                SqlTable apBalance = myTables.get(0);
                if (apBalance != null && apBalance.size() > 0) {
                    domRemainBalance = apBalance.getDouble(1, "bal");
                }
            }
            return domRemainBalance;
        }

        return 0.0;
    }

}
