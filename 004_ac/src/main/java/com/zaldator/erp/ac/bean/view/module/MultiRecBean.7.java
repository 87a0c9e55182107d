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
import com.zaldator.erp.ac.bean.query.ArQueryUtil;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acMultiRec")
@ViewScoped
public class MultiRecBean extends MacAcCalcModuleBean {
    private int currentRowIndex = 0;
    private String depoAmtLabel = "";
    private String footerAmtLabel = "";
    private String footerDomEdiscAmtLabel = "";
    private String footerCurDomEdiscAmtLabel = "";
    private long selectedDebtorId = 0;
    private long selectedDebtorVirDeptId = 0;
    private String selectedAIType = "";
    private SqlTable subFTDepoUsed = new SqlTable();
    private SqlTable subFTInvSetDepoRec = new SqlTable();
    List<String> dbtFields = new ArrayList<>();

    /**
     * Resets a deposit-used row to empty values. applyAIId and applyAIName are written twice; the
     * later integer 0 is the value left in place.
     */
    public void clearDepoFooter(int rowIndex) {

        this.subFTDepoUsed.setValue(rowIndex, "sTranId", 0L);
        this.subFTDepoUsed.setValue(rowIndex, "AIId", 0);
        this.subFTDepoUsed.setValue(rowIndex, "AIName", "");
        this.subFTDepoUsed.setValue(rowIndex, "applyAIId", 0L);
        this.subFTDepoUsed.setValue(rowIndex, "applyAIName", "");
        this.subFTDepoUsed.setValue(rowIndex, "applyAIId", 0);
        this.subFTDepoUsed.setValue(rowIndex, "applyAIName", "");
        this.subFTDepoUsed.setValue(rowIndex, "applyVirDeptId", 0L);

        this.subFTDepoUsed.setValue(rowIndex, "sTranType", "");
        this.subFTDepoUsed.setValue(rowIndex, "sTranTypeMess", "");
        this.subFTDepoUsed.setValue(rowIndex, "refType", "");
        this.subFTDepoUsed.setValue(rowIndex, "refTypeMess", "");

        this.subFTDepoUsed.setValue(rowIndex, "curId", 0);
        this.subFTDepoUsed.setValue(rowIndex, "rate", 0);
        this.subFTDepoUsed.setValue(rowIndex, "depositRate", 0);
        this.subFTDepoUsed.setValue(rowIndex, "depoReceived", 0);
        this.subFTDepoUsed.setValue(rowIndex, "depoUsed", 0);
        this.subFTDepoUsed.setValue(rowIndex, "depoBal", 0);
        this.subFTDepoUsed.setValue(rowIndex, "depoAmt", 0);
        this.subFTDepoUsed.setValue(rowIndex, "domDepoAmt", 0);
    }

    /**
     * Returns the rate that converts curId to the domestic currency on the header tDate. Currency
     * 0 gives 0, the domestic currency gives 1, and a missing rate row also gives 0, so callers
     * see no rate as zero.
     */
    private double getRate(long curId) {
        if (curId == 0) {
            return 0;
        }
        if (curId == getDomCurId()) {
            return 1;
        } else {
            SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), getMainData().getValueStr(BigDecimal.ONE.intValue(), "tDate"));
            if (rateInfo != null && rateInfo.size() > BigDecimal.ZERO.intValue()) {
                // Only the first row's openRate is used when the lookup returns several rows.
                return rateInfo.getDouble(BigDecimal.ONE.intValue(), "openRate");
            } else {
                return 0;
            }
        }
    }

    public void updateSummaryUI() {
        WebUtil.update(new String[]{"eDiscAmt", "depoAppliedAmt", "addDrAmt", "addCrAmt"});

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

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);

        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("blackStatus".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if (!hasTableData()) {
                }
            } else {
                // A declined change restores the AIId saved in "oldValue" and redraws the field,
                // leaving the header as it was before the edit.
                getMainData().setLong(1, "AIId", ConvertLib.toLong(getVariable("oldValue")));
                WebUtil.update(new String[]{getMTName() + "_AIId"});
            }
        }else if ("dateChange".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {


                // Invalid rows are removed before assign_date runs, so the new date is applied
                // only to the rows that remain valid for it.
                removeInvalidDateFooterRecord();
                assign_date();
            } else {
                // A declined date change puts back the value saved in "oldDate" and refreshes the
                // field so the page shows the old date again.
                getMainData().setValue(1, "tDate", getVariable("oldDate"));
                WebUtil.update(new String[]{getMTName() + "_tDate"});
            }
        } else if (dialogName.startsWith("remmultirec_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remmultirec"), dialog.getDialogName(), dialog.getReturn().getResult());

            }
        } else if ("loadArInvoice".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacWebUtil.browseData((EditTable) WebUtil.findComponent("subFTInvSetDepoRec"), "sTranId", "subFTInvSetDepoRec_sTranId", true, currentRowIndex);
            }
        } else if ("cleartableInvoice".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearTableData("invoice");
                // After the table is cleared, the row index is set to the footer size so the
                // browse dialog appends after the remaining rows.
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
                // A declined change restores the previous virtual department and keeps both footer
                // tables as they are.
                getMainData().setLong(1, "virDeptId", ConvertLib.toLong(getVariable("oldVirDeptId")));
                WebUtil.update(new String[]{getMTName() + "_virDeptId"});
            }
        } else if ("tablelookup".equals(dialogName)) {
            // footer table lookup
            Map<String, Object> params = (Map) getModuleController().getVariable("browseDataParam");
            Map<String, Object> retMap = (Map) dialog.getReturn().getResult();
            SqlTable lookupResult;
            if (retMap != null) {
                lookupResult = (SqlTable) retMap.get("data");
            } else {
                lookupResult = null;
            }
            setVariable("currentTable", lookupResult);

            if (params != null) {
                // rowIndex arrives as an object in the browse parameters and is parsed from its
                // text, so a missing key fails here before any "from" branch runs.
                int rowIndex = Integer.parseInt(params.get("rowIndex").toString());
                currentRowIndex = rowIndex;
                if (params.containsKey("from")) {
                    if (params.get("from").equals("subFTInvSetDepoRec_sTranId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK && lookupResult != null && lookupResult.size() > 0) {
                            EditTable eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                            // The lookup result is split by settleType into an invoice table and a
                            // deposit table, each built with the same columns as the lookup.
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
                            if (invoiceResult != null && invoiceResult.size() > 0) {
                                // Invoice rows are applied only when the current row's sTranType
                                // is one of these invoice-like types; other types leave the row
                                // unchanged.
                                if (MacUtil.isIn(subFTInvSetDepoRec.getString(currentRowIndex, "sTranType"),
                                        new String[]{"arTran", "arIni", "siso", "poscoreDeliveryNote"})) {
                                    assign_footer_invoice(invoiceResult, currentRowIndex, selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);
                                }
                            }
                            if (depositResult != null && depositResult.size() > 0) {
                                // Deposit rows are applied only to an "oldso" row, so deposits
                                // picked for any other source type are dropped.
                                if ("oldso".equals(subFTInvSetDepoRec.getString(currentRowIndex, "sTranType"))) {
                                    assign_footer_deposit(depositResult, currentRowIndex, selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);
                                }
                            }
                            MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
                        }
                    } else if (params.get("from").equals("subFTDepoUsed_sTranId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK && lookupResult != null && lookupResult.size() > 0) {
                            assign_depoUsedFooter(lookupResult, selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);

                            MacWebUtil.reloadEditTable("subFTDepoUsed");
                        }
                    }else
                        if (params.get("from").equals("multirecdebtor_accDesc")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            MacWebUtil.loadBjmFromDialog(dialog, getDebtorDetails(), "multirecdebtor", currentRowIndex, "accDesc");
                        }
                        MacWebUtil.reloadEditTable("multirecdebtor");
                    } else if (params.get("from").equals("multirecdebtor_accId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            List<Integer> updatedRowIndexes = MacWebUtil.loadAcctIdFromDialog(dialog, getDebtorDetails(), "multirecdebtor", currentRowIndex, "accId");
                            EditTable eTable = (EditTable) WebUtil.findComponent("multirecdebtor");
                            for (int i : updatedRowIndexes) {
                                eTable.fireTableRowUpdate(((EditTableModel) eTable.getModel()).getRowId(i));
                            }
                            MacWebUtil.partialUpdateEditTable(eTable);
                        }
                    }
                }
            }
            // footer table lookup end
        } else if ("dbtTable".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map) dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable) retMap.get("data");
                int rowIndex = ConvertLib.toInteger(retMap.get("rowIndex"));
                long AIId = ConvertLib.toLong(retMap.get("AIId"));
                String AIType = ConvertLib.toString(retMap.get("AIType"));
                long virDeptId = ConvertLib.toLong(retMap.get("virDeptId"));
                // Every existing debtor-table row for this AIId, AIType and virDeptId is removed
                // first; the dialog result then replaces that whole group rather than merging into
                // it.
                ITableDelete delete = new TableDeleteAdapter(getDbt()) {
                    @Override
                    public boolean condition() {
                        return getDbt().getLong(srcRow, "AIId") == AIId
                                && getDbt().getString(srcRow, "AIType").equals(AIType)
                                && getDbt().getLong(srcRow, "virDeptId") == virDeptId;
                    }
                };
                delete.action();

                // Incomplete rows are discarded from the result: no account, a zero amount, or a
                // chequeDate equal to the empty time. A null chequeDate would throw on the
                // cast-and-compare.
                delete = new TableDeleteAdapter(lookupResult) {
                    @Override
                    public boolean condition() {
                        return lookupResult.getLong(srcRow, "accId") == 0 ||
                                lookupResult.getDouble(srcRow, "amt") == 0 ||
                                ((Date) lookupResult.getValue(srcRow, "chequeDate"))
                                        .compareTo(DateLib.getEmptyTime()) == 0;
                    }
                };
                delete.action();

                SqlTableLib.append(getDbt(), lookupResult);
                if (lookupResult.size() > 0) {
                    // The first remaining row supplies the dbtFields of the detail row; when
                    // nothing remains, those fields are cleared so stale values do not stay
                    // behind.
                    SqlTableLib.copyRow(1, lookupResult, dbtFields, rowIndex, getDebtorDetails(), dbtFields);
                } else {
                    clearDebtorDetailsOtherFields(rowIndex);
                }
                updateDebtorDetails(AIType, AIId, virDeptId);
            }
        } else if ("askSaveDiff".equals(dialogName)) {
            // on YES, re-trigger the pending save action button
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            // Confirming sets allowSave and clicks the pending action's control in the browser, so
            // the save runs again through the normal path. The "save" action is rendered as a
            // button and other actions as links, which is why the selectors differ.
            if ("YES".equals(status.name())) {
                setVariable("allowSave", true);
                // saveAction is cast and dereferenced without a check, so it must have been stored
                // before this dialog opens.
                ModuleAction.ActionType saveAction = (ModuleAction.ActionType) getVariable("saveAction");

                if (saveAction.name().equals("save")) {
                    FacesAssistant.getCurrentInstance().execute("if( $(\"button[data-action='" + saveAction.name() + "']\").length>0 ){ $(\"button[data-action='" + saveAction.name() + "']\")[0].click() }");
                } else {
                    FacesAssistant.getCurrentInstance().execute("if( $(\"a[data-action='" + saveAction.name() + "']\").length>0 ){$(\"a[data-action='" + saveAction.name() + "']\")[0].click() }");
                }
            } else {
                // Declining blocks the save and redraws the whole form.
                setVariable("allowSave", false);
                WebUtil.update(new String[]{"multiRecForm"});
            }
        }
    }

    @Override
    public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
        // Options for subFTInvSetDepoRec are resolved against this bean's own table; all other
        // tables fall back to the parent class.
        if ("subFTInvSetDepoRec".equals(tableName)) {
            return getFooterComboOption(subFTInvSetDepoRec, rowIndex, columnName);
        }
        return super.getFooterComboOption(tableName, rowIndex, columnName);
    }

    /**
     * Fills a new footer row after the base defaults. A selected debtor and AI type, when present,
     * replace the "cus" default so new rows follow the current selection.
     */
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        if ("subFTInvSetDepoRec".equals(tableName)) {
            subFTInvSetDepoRec.setValue(rowIndex, "settle", false);
            subFTInvSetDepoRec.setValue(rowIndex, "settleType", "invoice");
            subFTInvSetDepoRec.setValue(rowIndex, "isRef", false);
            subFTInvSetDepoRec.setValue(rowIndex, "AIType", "cus");
            subFTInvSetDepoRec.setValue(rowIndex, "lot", "");
            subFTInvSetDepoRec.setValue(rowIndex, "sourceType", ConvertLib.toString(getVariable("defaultSourceType")));

            if (selectedDebtorId > 0) {
                subFTInvSetDepoRec.setValue(rowIndex, "settleAIId", selectedDebtorId);
                subFTInvSetDepoRec.setValue(rowIndex, "settleAIName", getDebtorName(selectedAIType, selectedDebtorId));
                subFTInvSetDepoRec.setValue(rowIndex, "settleVirDeptId", selectedDebtorVirDeptId);
            }
            if (!StringLib.isEmpty(selectedAIType)) {
                subFTInvSetDepoRec.setValue(rowIndex, "AIType", selectedAIType);
            }
            // The finance defaults are applied last so they work on the settle fields already set
            // above.
            financeFooterDefault(subFTInvSetDepoRec, rowIndex);
        } else if ("subFTDepoUsed".equals(tableName)) {
            subFTDepoUsed.setValue(rowIndex, "apply", false);
            subFTDepoUsed.setValue(rowIndex, "AIType", "cus");
            if (selectedDebtorId > 0) {
                subFTDepoUsed.setValue(rowIndex, "applyAIId", selectedDebtorId);
                subFTDepoUsed.setValue(rowIndex, "applyAIName", getDebtorName(selectedAIType, selectedDebtorId));
                subFTDepoUsed.setValue(rowIndex, "applyVirDeptId", selectedDebtorVirDeptId);
            }
            if (!StringLib.isEmpty(selectedAIType)) {
                subFTDepoUsed.setValue(rowIndex, "AIType", selectedAIType);
            }
        } else if ("multirecdebtor".equals(tableName)) {
            boolean isLoadGroupCoOption = false;
            // loadGroupCo is only taken from the business entity default when group companies are
            // enabled; otherwise it stays false.
            if (MacUtil.isEnabledGroupCo(getBeId())) {
                isLoadGroupCoOption = MacUtil.isDefaultLoadGroupCo(getBeId());
            }
            getDebtorDetails().setValue(rowIndex, "loadGroupCo", isLoadGroupCoOption);
            clearDebtorDetailsOtherFields(rowIndex);

            //default account taken from the first row of the other-account list
            if (getVariable("otherAccTable") != null && (getVariable("otherAccTable") instanceof SqlTable)) {
                SqlTable accList = (SqlTable) getVariable("otherAccTable");
                if (accList != null && accList.size() > 0) {
                    getDebtorDetails().setValue(rowIndex, "accId", accList.getValue(1, "id"));
                    getDebtorDetails().setValue(rowIndex, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accList, 1, "desc"));
                    if (accList.getLong(1, "curId") != 0) {
                        getDebtorDetails().setValue(rowIndex, "isFixedCur", true);
                    }
                }
            }

            // AI1 to AI<numAICode> are copied from the header, so a new debtor row starts with the
            // header's analysis codes.
            for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                getDebtorDetails().setValue(rowIndex, "AI" + k, getMainData().getValue(1, "AI" + k));
            }
        }
    }
    /**
     * Drops footer rows whose invDate is later than the header tDate, so no settled invoice or
     * deposit is dated after the receipt. Rows with a null invDate are kept. The two bean-held
     * tables are pruned only when a debtor is selected, while the main footer and deposit tables
     * are always pruned.
     */
    private void removeInvalidDateFooterRecord(){
        // tDate is dereferenced in the compare below, so an empty header date would throw as soon
        // as any row has an invDate.
        Date tDate =(Date) getMainData().getValue(1,"tDate");
        long aiId = getSelectedDebtorId();

        if(aiId>0 && subFTInvSetDepoRec != null && subFTInvSetDepoRec.size()>0){
            // Rows are walked from the last index down to 1 so that deleteRow(i) does not shift
            // rows still to be visited; a forward loop would skip the row after each deletion.
            for(int   i   =   subFTInvSetDepoRec.size();  i   >=   1; i--){
                if(subFTInvSetDepoRec.getValue(i,"invDate")!= null){
                    if(tDate.compareTo((Date)subFTInvSetDepoRec.getValue(i,"invDate"))<0){
                        subFTInvSetDepoRec.deleteRow(i);
                    }

                }

            }
        }
        SqlTable multirect = getMainFooter();
        if (multirect != null && multirect.size() > 0) {
            for(int   i   =   multirect.size();  i   >=   1; i--){
                if(multirect.getValue(i,"invDate")!= null){
                    if(tDate.compareTo((Date)multirect.getValue(i,"invDate"))<0){
                        multirect.deleteRow(i);
                    }

                }

            }
        }
        if(aiId>0 && subFTDepoUsed != null && subFTDepoUsed.size()>0){
            for(int   i   =   subFTDepoUsed.size();  i   >=   1; i--){
                if(subFTDepoUsed.getValue(i,"invDate")!= null){
                    if(tDate.compareTo((Date)subFTDepoUsed.getValue(i,"invDate"))<0){
                        subFTDepoUsed.deleteRow(i);
                    }

                }

            }
        }
        SqlTable multirecdepo = getDepo();
        if (multirecdepo != null && multirecdepo.size() > 0) {
            for(int   i   =   multirecdepo.size();  i   >=   1; i--){
                if(multirecdepo.getValue(i,"invDate")!= null){
                    if(tDate.compareTo((Date)multirecdepo.getValue(i,"invDate"))<0){
                        multirecdepo.deleteRow(i);
                    }

                }

            }
        }


        MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
        MacWebUtil.reloadEditTable("subFTDepoUsed");
    }

    /**
     * Returns the domestic remaining balance for one source transaction as at the header date,
     * with 0 when sTranId is 0 or sTranType is empty. The current multiRec id is passed to the
     * query, and only the first returned table's first-row "bal" is read.
     */
    public double getActualRemainDomBalance(String AIType, long AIId, long sTranId, String sTranType) {
        double domRemainBalance = BigDecimal.ZERO.doubleValue();
        long beId = getBeId();
        long uId = 0;
        long recregId = 0;
        long multiRecId = getMainData().getLong(BigDecimal.ONE.intValue(), "id");
        String tdate = DateLib.dateToString((Date) getMainData().getValue(BigDecimal.ONE.intValue(), "tDate"));
        if (sTranId == 0 || "".equals(sTranType)) {
            return domRemainBalance;
        } else {
            List<SqlTable> myTables = ArQueryUtil.getActualRemainDomBalance(beId, uId, AIType, AIId, recregId, sTranId, multiRecId, sTranType, tdate, getModule());
            // A null list or an empty first table leaves the balance at 0.
            if(myTables != null ){
                SqlTable arBalance = myTables.get(0);
                if(arBalance != null && arBalance.size() > 0){
                    domRemainBalance = arBalance.getDouble(BigDecimal.ONE.intValue(),"bal");
                }
            }
            return domRemainBalance;
        }
    }
}
