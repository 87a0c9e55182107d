package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acRecReg")
@ViewScoped
public class RecRegBean extends MacAcCalcModuleBean {
    private int currentRowIndex = 0;
    private Date startDate;
    private Date endDate;
    private Date sDueDate;
    private Date eDueDate;
    private String sStaffCode;
    private String eStaffCode;
    List<Long> accList = new ArrayList<>();

    @Override
    protected boolean beforeSaveAction(ModuleAction action) {
        boolean ok = super.beforeSaveAction(action);
        if (!ok) return ok;
        // The imbalance check runs only while allowSave is false and only for save, saveAs and
        // rename. A YES on "askSaveDiff" sets allowSave to true and clicks the same action again,
        // so the second pass skips this block.
        if (!ConvertLib.toBoolean(getVariable("allowSave")) && (action.getActionType().equals(ModuleAction.ActionType.save) ||
                action.getActionType().equals(ModuleAction.ActionType.saveAs) ||
                action.getActionType().equals(ModuleAction.ActionType.rename))) {
            calSuspenseAmt();
            double diff = MathLib.abs(ConvertLib.toDouble(getVariable("suspenseAmt")));
            // A difference that rounds to zero at the business entity's amount precision is not
            // reported. Example: 0.004 with two decimals rounds to 0.00 and the save goes ahead.
            if (FinanceUtil.useAdjExAcc(getBeId()) && MathLib.round(diff, MacUtil.getAmtDecimal(getBeId())) > 0) {
                String diffString = getDomSym() + MacUtil.rep_amt_format(getBeId(), diff);
                String errorMess = CawGlobal.getMess("ce01_ac.imBalSaveAskIf");
                errorMess = errorMess.replace("%diff%", diffString);
                WebUtil.askif("askSaveDiff", null, errorMess, "");
                // The action type is kept so the "askSaveDiff" callback can replay the same save,
                // saveAs or rename.
                setVariable("saveAction", action.getActionType());
                return false;
            }
        }
        // allowSave is reset on every save that passes, so each later save is checked again.
        setVariable("allowSave", false);
        return true;
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();

        if ("blackStatus".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Rows are reloaded only when hasTableData() finds nothing to clear. When rows
                // exist it opens the "cleartable" dialog, and that dialog's YES branch does the
                // reload.
                if (!hasTableData()) {
                    clearTableData();
                    String lookupType = getVariable("lookupType").toString();
                    if ("cus".equals(lookupType)) {
                        assign_cus(getMainData().getLong(1, "AIId"));
                    } else if ("ven".equals(lookupType)) {
                        assign_ven(getMainData().getLong(1, "AIId"));
                    }
                }

            } else {
                // On NO the earlier AIId stored in "oldValue" is put back and only that field is
                // refreshed.
                getMainData().setLong(1, "AIId", (Long) getVariable("oldValue"));
                WebUtil.update(new String[] { getMTName() + "_AIId" });
            }
        } else if ("dateChange".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Rows dated after the new tDate are removed before assign_date recalculates, so
                // no row is rated against a date earlier than its invoice.
                removeInvalidDateFooterRecord();
                assign_date();
            } else {
                getMainData().setValue(1, "tDate", getVariable("oldDate"));
                WebUtil.update(new String[] { getMTName() + "_tDate" });
            }
        } else if ("cleartable".equals(dialogName)) {
            String lookupType = getVariable("lookupType").toString();
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearTableData();
                if ("cus".equals(lookupType)) {
                    assign_cus(getMainData().getLong(1, "AIId"));
                } else if ("ven".equals(lookupType)) {
                    assign_ven(getMainData().getLong(1, "AIId"));
                }

            } else {
                // A NO on a virtual-department change restores virDeptId; any other lookup type
                // restores AIId.
                if ("virDept".equals(lookupType)) {
                    getMainData().setLong(1, "virDeptId", (Long) getVariable("oldVirDeptId"));
                    WebUtil.update(new String[] { getMTName() + "_virDeptId" });
                } else {
                    getMainData().setLong(1, "AIId", (Long) getVariable("oldValue"));
                    WebUtil.update(new String[] { getMTName() + "_AIId" });
                }

            }
        } else if (dialogName.startsWith("remrecreg_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remrecreg"),
                        dialogName, dialog.getReturn().getResult());
            }
        } else if ("loadArInvoice".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> params = (Map<String, Object>) dialog.getReturn().getResult();
                startDate = (Date) params.get("startDate");
                // The end date always comes from the header tDate and not from the dialog result.
                endDate = (Date) getMainData().getValue(1, "tDate");
                sDueDate = (Date) params.get("sDueDate");
                eDueDate = (Date) params.get("eDueDate");
                sStaffCode = (String) params.get("sStaffCode");
                eStaffCode = (String) params.get("eStaffCode");
                MacWebUtil.browseData((EditTable) WebUtil.findComponent("recregt"),
                        "sTranId", "recregt_sTranId", true, currentRowIndex);
            }

        } else if ("RateField".equals(dialogName)) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            if ("YES".equals(status.name())) {
                int rowIndex =  Integer.parseInt(getVariable("rowIndex").toString());
                SqlTable recregdbt = getEntity().getData("recregdbt");
                // Copies the edited row's rate onto every later row with the same currency; rows
                // above rowIndex keep their own rate. SqlTable rows are 1-based, so the loop runs
                // to size() inclusive.
                for (int i=rowIndex+1; i<=recregdbt.size(); i++ ) {
                    if (recregdbt.getLong(i, "curId") == recregdbt.getLong(rowIndex, "curId")) {
                        recregdbt.setValue(i, "rate", recregdbt.getValue(rowIndex, "rate"));
                        // c_d of 1 writes the base amount to crAmt and -1 writes it to drAmt; any
                        // other c_d gets the rate copied but no amount recomputed. Example: amt
                        // -250 at rate 7.8 with two decimals gives 1950.00.
                        if (recregdbt.getInteger(i, "c_d") == 1) {
                            recregdbt.setValue(i, "crAmt",
                                MathLib.round(MathLib.abs(recregdbt.getDouble(i, "amt")) * recregdbt.getDouble(i, "rate"),
                                    getAmtDecimal()));
                        } else if (recregdbt.getInteger(i, "c_d") == -1) {
                            recregdbt.setValue(i, "drAmt",
                                MathLib.round(MathLib.abs(recregdbt.getDouble(i, "amt")) * recregdbt.getDouble(i, "rate"),
                                    getAmtDecimal()));
                        }
                    }
                }
                MacWebUtil.reloadEditTable("recregdbt");
            }
        } else if ("askSaveDiff".equals(dialogName)) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            if ("YES".equals(status.name())) {
                controller.setVariable("allowSave", true);
                ModuleAction.ActionType saveAction = (ModuleAction.ActionType) controller.getVariable("saveAction");
                // A plain save is clicked through a button element and every other action through
                // a link element. Each script clicks only when a matching element exists.
                if (saveAction.name().equals("save")) {
                    FacesAssistant.getCurrentInstance().execute(
                        "if( $(\"button[data-action='" + saveAction.name()
                            + "']\").length>0 ){ $(\"button[data-action='" + saveAction.name() + "']\")[0].click() }");
                } else {
                    FacesAssistant.getCurrentInstance().execute(
                        "if( $(\"a[data-action='" + saveAction.name()
                            + "']\").length>0 ){$(\"a[data-action='" + saveAction.name() + "']\")[0].click() }");
                }
            } else {
                // Declining leaves allowSave false, so the next save asks again.
                controller.setVariable("allowSave", false);
                WebUtil.update(new String[] {"recRegForm"});
            }
        } else if ("tablelookup".equals(dialogName)) {
            Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
            if (params != null) {
                // currentRowIndex is kept in a field so later lookups and "loadArInvoice" can
                // target the same row.
                currentRowIndex = ConvertLib.toInteger(params.get("rowIndex"));
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = null;
                if (retMap != null) {
                    lookupResult = (SqlTable) retMap.get("data");
                }
                // currentTable is set even when the dialog is cancelled, and is null when it
                // returns no result.
                setVariable("currentTable", lookupResult);
                if (params.containsKey("from")) {
                    if (params.get("from").equals("recregdbt_accDesc")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            loadBjmFromDialog(dialog, getDbt(), "recregdbt", currentRowIndex, "accDesc");
                        }
                        // After the first row is filled, accounts left in accList are given to the
                        // rows that follow it.
                        if (accList != null && !accList.isEmpty()) {
                            SqlTable recregdbt = getEntity().getData("recregdbt");
                            accList = MacBeanUtil.assignAccount(recregdbt, "recregdbt", currentRowIndex + 1,
                                accList, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
                        }
                        MacWebUtil.reloadEditTable("recregdbt");

                    } else if (params.get("from").equals("recregdbt_accId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getDbt(), "recregdbt", currentRowIndex,
                                "accId", "aDesc");
                            EditTable eTable = (EditTable)WebUtil.findComponent("recregdbt");
                            // Only the rows changed by the dialog are refreshed one by one before
                            // the full reload.
                            for (int i : updatedRowIndexes) {
                                eTable.fireTableRowUpdate(((EditTableModel)eTable.getModel()).getRowId(i));
                            }
                            MacWebUtil.reloadEditTable("recregdbt");
                        }

                    } else if (params.get("from").equals("recregt_sTranId")) {
                        if ((dialog.getCloseStatus() == DialogObject.DialogStatus.OK)
                                && (lookupResult != null && lookupResult.size() > 0)) {
                            SqlTable recregt = getMainFooter();
                            EditTable eTable = (EditTable) WebUtil.findComponent("recregt");
                            // A deposit row is filled only when its source type is "oldso". Any
                            // other row is filled only for the listed transaction types, and other
                            // types are left unchanged.
                            if ("deposit".equals(recregt.getString(currentRowIndex, "settleType"))) {
                                if ("oldso".equals(recregt.getString(currentRowIndex, "sTranType"))) {
                                    assign_depositfooter(eTable, lookupResult);
                                }
                            } else if (MacUtil.isIn(recregt.getString(currentRowIndex, "sTranType"), new String[] {"arTran", "arIni", "siso", "poscoreDeliveryNote"})) {
                                assign_footer(eTable, lookupResult);
                            }
                            MacWebUtil.reloadEditTable("recregt");
                        }
                    } else if (params.get("from").equals("recregdepo_sTranId")) {
                        if ((dialog.getCloseStatus() == DialogObject.DialogStatus.OK)
                                && (lookupResult != null && lookupResult.size() > 0)) {
                            EditTable eTable = (EditTable) WebUtil.findComponent("recregdepo");
                            assign_depofooter(eTable, lookupResult);
                            MacWebUtil.reloadEditTable("recregdepo");
                        }
                    }
                }
            }
        } else if ("changeLoadGpCoData".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                autoLoadArInvoice();
                autoLoadDepoUtilised();
            }
        }
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        if ("recregt".equals(tableName)) {
            footer.setValue(rowIndex, "settle", false);
            footer.setValue(rowIndex, "settleType", "invoice");
            footer.setValue(rowIndex, "isRef", false);
            footer.setValue(rowIndex, "lot", "");

        } else if ("recregdbt".equals(tableName)) {
            footer.setValue(rowIndex, "c_d", -1);
            footer.setValue(rowIndex, "receipt", false);
            footer.setValue(rowIndex, "isFixedCur", false);
            footer.setValue(rowIndex, "chequeDate", getMainData().getValue(1, "tDate"));
            // Only the first debit row gets the home currency and rate 1 by default; later rows
            // keep whatever the superclass default set.
            if (rowIndex == 1) {
                footer.setValue(rowIndex, "curId", getDomCurId());
                footer.setValue(rowIndex, "rate", 1);
            }

        } else if ("recregdepo".equals(tableName)) {

        }
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        if ("recregt".equals(tableName)) {
            calSettledAmt();
            calReceivedAmt();
            calSuspenseAmt();
            MacWebUtil.reloadEditTable("recregt");
        } else if ("recregdbt".equals(tableName)) {
            calDebitAmt();
            calSuspenseAmt();
        } else if ("recregdepo".equals(tableName)) {
            calDepoAppliedAmt();
            calSuspenseAmt();
        }
    }

    @Override
    public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
        super.afterFooterAction(tableName, actionType);
        if (tableName.equals("recregt") && actionType.equals(TableAction.ActionType.selectAllChange)) {
            EditTable eTable = (EditTable)WebUtil.findComponent("recregt");
            String columnName = eTable.getCellColumnName();
            SqlTable recregt = getMainFooter();

            if ("settle".equals(columnName)) {
                // The first pass settles rows with a negative balance, so they are handled before
                // the full pass below calls handleSettle on every row.
                for (int i=1; i<=recregt.size(); i++) {
                    if (recregt.getValueNum(i, "bal") < 0) {
                        handleSettle(i, true);
                    }
                }
                for (int i=1; i<=recregt.size(); i++) {
                    handleSettle(i, true);
                }
                // Received and settled amounts are recalculated before the suspense amount, which
                // is computed last here.
                calReceivedAmt();
                calSettledAmt();
                calSuspenseAmt();
            }
            eTable.fireTableDataChanged();
        }
    }

    private boolean isBlackStatus() {
        long cusId = getMainData().getLong(1, "AIId");
        String curAIType = getMainData().getString(1, "AIType");
        // A zero AIId means no customer or vendor is chosen, so the status check is skipped. When
        // the check flags the party, the "blackStatus" dialog opens and true is returned.
        if (cusId != 0 && ErpQueryUtil.efe_check_cli_status(curAIType, cusId)) {
            StLookupDto dto = getLookupDto(curAIType, cusId);
            WebUtil.askif("blackStatus", CawGlobal.getMess("ce01_core.useBlackList")
                .replace("%1", CawGlobal.getMess(AITypeUtil.getAIType(curAIType).getMessCode()))
                .replace("%2", dto.getCode()), "");

            return true;
        }
        return false;
    }

    private boolean isDateInvalid() {
        boolean isInvalid = false;
        Date tDate = (Date) getMainData().getValue(1, "tDate");
        SqlTable recregt = getMainFooter();
        for (int i=1; i<=recregt.size(); i++) {
            if (recregt.getValue(i, "invDate") != null) {
                // The date is invalid when any invoice date falls after the header tDate. Rows
                // with no invoice date are ignored.
                if (tDate.compareTo((Date) recregt.getValue(i, "invDate")) < 0) {
                    isInvalid = true;
                    break;
                }
            }
        }
        SqlTable recregdepo = getDepo();
        // The deposit loop runs only if no invoice row has already made the date invalid.
        for (int i=1; i<=recregdepo.size() && !isInvalid; i++) {
            if (recregdepo.getValue(i, "invDate") != null) {
                if (tDate.compareTo((Date) recregdepo.getValue(i, "invDate")) < 0) {
                    isInvalid = true;
                    break;
                }
            }
        }

        if (isInvalid) {
            WebUtil.askif("dateChange", CawGlobal.getMess("ce01_core.clearIncorrectDateData")
                + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
        }
        return isInvalid;
    }

    private void assign_date() {
        SqlTable recregdbt = getDbt();
        // One rate map is shared by all three tables, so rates found for one row are available to
        // the rows that follow.
        Map<String, Double> rateMap = new HashMap<>();
        for (int i=1; i<=recregdbt.size(); i++) {
            // Only rows with no account yet have their cheque date moved to the new tDate.
            if (recregdbt.getLong(i, "accId") == 0) {
                recregdbt.setValue(i, "chequeDate", getMainData().getValue(1, "tDate"));
            }
            afterChangeFooterTDate("recregdbt", i, rateMap);
        }

        SqlTable recregt = getMainFooter();
        for (int i=1; i<=recregt.size(); i++) {
            if (recregt.getValue(i, "cpDate") != null) {
                // An early-payment discount whose cutoff date falls before the new tDate is set to
                // zero in all three amount columns.
                if (((Date) recregt.getValue(i, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) < 0) {
                    recregt.setValue(i, "eDiscAmt", 0);
                    recregt.setValue(i, "domEDiscAmt", 0);
                    recregt.setValue(i, "curDomEDiscAmt", 0);
                }
            }
            afterChangeFooterTDate("recregt", i, rateMap);
        }

        SqlTable recregdepo = getDepo();
        for (int i=1; i<=recregdepo.size(); i++) {
            afterChangeFooterTDate("recregdepo", i, rateMap);
        }

        MacWebUtil.reloadEditTable("recregdbt");
        MacWebUtil.reloadEditTable("recregt");
        MacWebUtil.reloadEditTable("recregdepo");
        calReceivedAmt();
        calSettledAmt();
        calSuspenseAmt();
    }


    private void removeInvalidDateFooterRecord() {
        Date tDate = (Date) getMainData().getValue(1, "tDate");
        SqlTable recregt = getMainFooter();
        if (recregt != null && recregt.size() > 0) {
            // Rows are deleted from last to first so that a deletion never shifts a row that has
            // not been checked yet.
            for (int i=recregt.size(); i >= 1; i-- ) {
                if (recregt.getValue(i, "invDate") != null) {
                    if (tDate.compareTo((Date) recregt.getValue(i, "invDate")) < 0) {
                        recregt.deleteRow(i);
                    }
                }
            }
        }

        SqlTable recregdepo = getDepo();
        if (recregdepo != null && recregdepo.size() > 0) {
            for (int i=recregdepo.size(); i >= 1; i-- ) {
                if (recregdepo.getValue(i, "invDate") != null) {
                    if (tDate.compareTo((Date) recregdepo.getValue(i, "invDate")) < 0) {
                        recregdepo.deleteRow(i);
                    }
                }
            }
        }

        MacWebUtil.reloadEditTable("recregt");
        MacWebUtil.reloadEditTable("recregdepo");
    }

    @Override
    public boolean hasTableData() {
        return hasAcFooterTableData("cleartable");
    }

    @Override
    public boolean hasAcFooterTableData(String dialogName) {
        // Invoice rows are checked unless the lookup is a virtual department. They are still
        // checked for a virtual department when the business entity uses it as a source.
        if (!ConvertLib.toString(getVariable("lookupType")).equals("virDept") || FinanceUtil.useVirDeptSourceId(getBeId())) {
            SqlTable recregt = getMainFooter();
            for (int i=1; i<=recregt.size(); i++) {
                // A row counts as data when it has a source transaction or a nonzero rate. The
                // first such row opens the dialog and returns true.
                if (recregt.getLong(i, "sTranId") != 0 || recregt.getDouble(i, "rate") != 0) {
                    WebUtil.askif(dialogName, CawGlobal.getMess("ce01_core.clearTableData") + " <br>" +
                        CawGlobal.getMess("ce01_core.wannerContinue"), null);
                    return true;
                }
            }
        }

        // Deposit rows follow the same rule as invoice rows, but use the virtual-department
        // deposit setting. A nonzero depoAmt also counts as data.
        if (!ConvertLib.toString(getVariable("lookupType")).equals("virDept") || FinanceUtil.useVirDeptDepo(getBeId())) {
            SqlTable recregdepo = getDepo();
            for (int i=1; i<=recregdepo.size(); i++) {
                if (recregdepo.getLong(i, "sTranId") != 0 || recregdepo.getDouble(i, "rate") != 0 ||
                    recregdepo.getDouble(i, "depoAmt") != 0) {
                    WebUtil.askif(dialogName, CawGlobal.getMess("ce01_core.clearTableData") + " <br>" +
                        CawGlobal.getMess("ce01_core.wannerContinue"), null);
                    return true;
                }
            }
        }

        return false;
    }

    private boolean assign_cus(long cusId) {
        return assign_cus(cusId, true);
    }

}
