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

@ManagedBean(name = "acPayReg")
@ViewScoped
public class PayRegBean extends MacAcCalcModuleBean {

    public int currentRowIndex = 0;
    private Date startDate;
    private Date endDate;
    private Date sDueDate;
    private Date eDueDate;
    private String sStaffCode;
    private String eStaffCode;
    List<Long> accList = new ArrayList<>();

    @Override
    protected boolean beforeSaveAction(ModuleAction action)   {
        boolean ok = super.beforeSaveAction(action);
        if (!ok) {
            return ok;
        }
        // The imbalance check runs only for save, saveAs and rename, and only while allowSave is
        // false. A YES on the askSaveDiff dialog sets allowSave to true and clicks the save button
        // again, so the second pass skips this block.
        if (!ConvertLib.toBoolean(getVariable("allowSave")) && (action.getActionType().equals(ModuleAction.ActionType.save) || action.getActionType().equals(ModuleAction.ActionType.saveAs) || action.getActionType().equals(ModuleAction.ActionType.rename))) {
            calSuspenseAmt();
            // The sign is dropped, so a shortfall and a surplus are treated the same. The value is
            // rounded to the amount decimals before the compare, so a tiny remainder such as 0.004
            // with 2 decimals counts as balanced.
            double diff = MathLib.abs(ConvertLib.toDouble(getVariable("suspenseAmt")));
            if (FinanceUtil.useAdjExAcc(getBeId()) && MathLib.round(diff, MacUtil.getAmtDecimal(getBeId())) > 0) {
                String diffString = getDomSym() + MacUtil.rep_amt_format(getBeId(), diff);
                String errorMess = CawGlobal.getMess("ce01_ac.imBalSaveAskIf");
                errorMess = errorMess.replace("%diff%", diffString);
                WebUtil.askif("askSaveDiff", null, errorMess, "");
                // Keeps the blocked action type so that the askSaveDiff callback can click the
                // matching button.
                setVariable("saveAction", action.getActionType());
                return false;
            }
        }
        // Resets after every successful check, so a confirmed imbalance applies to one save only.
        setVariable("allowSave", false);
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);

        final CawDialog dialog = (CawDialog) vae.getSource();
        final String dialogName = dialog.getDialogName();

        if ("blackStatus".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if (!hasTableData()) {
                    clearTableData();
                    // Reached only after the user confirms. If rows exist, hasTableData has
                    // already opened the cleartable dialog, and that callback reloads the rows
                    // instead.
                    String lookupType = getVariable("lookupType").toString();
                    if ("cus".equals(lookupType)) {
                        assign_cus(getMainData().getLong((1), "AIId"));//long id
                    } else if ("ven".equals(lookupType)) {
                        assign_ven(getMainData().getLong((1), "AIId"));//long id
                    }
                }
            } else {
                // The user declined, so this restores the AIId held before the change and
                // refreshes only that field.
                getMainData().setLong(1, "AIId", (Long) getVariable("oldValue"));
                WebUtil.update(new String[]{getMTName() + "_AIId"});
            }
        } else if ("dateChange".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                removeInvalidDateFooterRecord();
                assign_date();
            } else {
                getMainData().setValue(1, "tDate", getVariable("oldDate"));
                WebUtil.update(new String[]{getMTName() + "_tDate"});
            }
        } else if ("cleartable".equals(dialogName)) {
            String lookupType = getVariable("lookupType").toString();
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearTableData();

                if ("ven".equals(lookupType)) {
                    assign_ven(getMainData().getLong((1), "AIId"));//long id
                } else if ("cus".equals(lookupType)) {
                    assign_cus(getMainData().getLong((1), "AIId"));//long id
                }
            } else if ("virDept".equals(lookupType)) {
                getMainData().setLong(1, "virDeptId", ((Long) getVariable("oldVirDeptId")));
                WebUtil.update(new String[]{getMTName() + "_virDeptId"});
            } else {
                getMainData().setLong(1, "AIId", (Long) getVariable("oldValue"));
                WebUtil.update(new String[]{getMTName() + "_AIId"});
            }
        } else if (dialogName.startsWith("rempayreg_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("rempayreg"), dialogName, dialog.getReturn().getResult());
            }
        } else if ("loadApInvoice".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> params = (Map<String, Object>) dialog.getReturn().getResult();
                startDate = (Date) params.get("startDate");
                // The end date is always the transaction date, not a value taken from the dialog.
                endDate = (Date) getMainData().getValue(1, "tDate");
                sDueDate = (Date) params.get("sDueDate");
                eDueDate = (Date) params.get("eDueDate");
                sStaffCode = (String) params.get("sStaffCode");
                eStaffCode = (String) params.get("eStaffCode");
                MacWebUtil.browseData((EditTable) WebUtil.findComponent("payregt"), "sTranId", "payregt_sTranId", true, currentRowIndex);
            }
        } else if ("RateField".equals(dialogName)) {
            // The status is compared by its enum name, which works the same as comparing with
            // DialogStatus.YES.
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            if ("YES".equals(status.name())) {
                int rowIndex = Integer.parseInt((getVariable("rowIndex")).toString());
                SqlTable payregdbt = getEntity().getData("payregdbt");
                // Copies the chosen row's rate to every later row with the same currency; rows
                // above rowIndex are left alone. Rows are 1-based, so the loop runs up to size()
                // inclusive.
                for (int i = rowIndex + 1; i <= payregdbt.size(); i++) {
                    // Compares two longs with ==, which matches only the exact same currency id.
                    if (payregdbt.getLong(i, "curId") == (payregdbt.getLong(rowIndex, "curId"))) {
                        payregdbt.setValue(i, "rate", payregdbt.getValue(rowIndex, "rate"));

                        // c_d of 1 fills crAmt and -1 fills drAmt; any other value leaves both
                        // amounts untouched. For example, amt -250.00 at rate 7.8 gives 1950.00
                        // before rounding to the amount decimals.
                        if (payregdbt.getInteger(i, "c_d") == 1) {
                            payregdbt.setValue(i, "crAmt", MathLib.round(MathLib.abs(payregdbt.getDouble(i, "amt")) * payregdbt.getDouble(i, "rate"), getAmtDecimal()));
                        } else if (payregdbt.getInteger(i, "c_d") == -1) {
                            payregdbt.setValue(i, "drAmt", MathLib.round(MathLib.abs(payregdbt.getDouble(i, "amt")) * payregdbt.getDouble(i, "rate"), getAmtDecimal()));
                        }
                    }
                }
                MacWebUtil.reloadEditTable("payregdbt");
            }
        } else if ("askSaveDiff".equals(dialogName)) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            if ("YES".equals(status.name())) {
                controller.setVariable("allowSave", true);
                ModuleAction.ActionType saveAction = (ModuleAction.ActionType) controller.getVariable("saveAction");
                // The save action is a button, while saveAs and rename are links, so the selector
                // changes. The click is guarded in case no matching element is rendered.
                if (saveAction.name().equals("save")) {
                    FacesAssistant.getCurrentInstance().execute("if( $(\"button[data-action='" + saveAction.name() + "']\").length>0 ){ $(\"button[data-action='" + saveAction.name() + "']\")[0].click() }");
                } else {
                    FacesAssistant.getCurrentInstance().execute("if( $(\"a[data-action='" + saveAction.name() + "']\").length>0 ){$(\"a[data-action='" + saveAction.name() + "']\")[0].click() }");
                }
            } else {
                // On NO the flag is cleared and the whole form is refreshed, so the next save runs
                // the imbalance check again.
                controller.setVariable("allowSave", false);
                WebUtil.update(new String[]{"payRegForm"});
            }
        } else if ("tablelookup".equals(dialogName)) {
            final Map<String, Object> params = (Map<String, Object>) this.getModuleController().getVariable("browseDataParam");
            if (params != null) {
                // Remembers the row the lookup was opened from. The loadApInvoice path later
                // passes it to browseData.
                currentRowIndex = ConvertLib.toInteger(params.get("rowIndex"));
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = null;
                if (retMap != null) {
                    lookupResult = (SqlTable) retMap.get("data");
                }
                // The result is stored even when the dialog was cancelled, in which case it may be
                // null.
                setVariable("currentTable", lookupResult);
                if (params.containsKey("from")) {
                    if (params.get("from").equals("payregdbt_accDesc")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            loadBjmFromDialog(dialog, getDbt(), "payregdbt", currentRowIndex, "accDesc");
                        }

                        // Other accounts picked in the same dialog are written to the rows after
                        // the current one. The returned list replaces accList with what is still
                        // left.
                        if (!(accList == null || accList.isEmpty())) {
                            SqlTable payregdbt = getEntity().getData("payregdbt");
                            accList = MacBeanUtil.assignAccount(payregdbt, "payregdbt", currentRowIndex + 1, accList, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
                        }
                        MacWebUtil.reloadEditTable("payregdbt");
                    } else if (params.get("from").equals("payregdbt_accId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getDbt(), "payregdbt", currentRowIndex, "accId", "aDesc");
                            EditTable eTable = (EditTable) WebUtil.findComponent("payregdbt");
                            // Fires an update for each row the dialog changed, not only the
                            // starting row.
                            for (int i : updatedRowIndexes) {
                                eTable.fireTableRowUpdate(((EditTableModel) eTable.getModel()).getRowId(i));
                            }
                            MacWebUtil.reloadEditTable("payregdbt");
                        }
                    } else if (params.get("from").equals("payregt_sTranId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK && lookupResult != null && lookupResult.size() > 0) {
                            SqlTable payregt = getMainFooter();
                            EditTable eTable = (EditTable) WebUtil.findComponent("payregt");
                            // Deposit rows accept only the po, pdcoreSjob and prodSpjob source
                            // types and skip a "--" type. All other rows accept only the
                            // invoice-like types. A type outside these lists loads nothing.
                            if ("deposit".equals(payregt.getString(currentRowIndex, "settleType"))) {
                                if (!"--".equals(payregt.getString(currentRowIndex, "sTranType")) && MacUtil.isIn(payregt.getString(currentRowIndex, "sTranType"), new String[]{"po", "pdcoreSjob", "prodSpjob"})) {
                                    assign_depositfooter(eTable, lookupResult);
                                }
                            } else {
                                if (MacUtil.isIn(payregt.getString(currentRowIndex, "sTranType"), new String[]{"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
                                    assign_footer(eTable, lookupResult);
                                }
                            }
                            MacWebUtil.reloadEditTable("payregt");


                        }
                    } else if (params.get("from").equals("payregdepo_sTranId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK && lookupResult != null && lookupResult.size() > 0) {
                            EditTable eTable = (EditTable) WebUtil.findComponent("payregdepo");
                            assign_depofooter(eTable, lookupResult);
                            MacWebUtil.reloadEditTable("payregdepo");
                        }
                    }
                }
            }
        } else if ("changeLoadGpCoData".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Both the invoices and the used deposits are reloaded after the change is
                // confirmed.
                autoLoadApInvoice();
                autoLoadDepoUtilised();
            }
        }
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        if ("payregt".equals(tableName)) {
            footer.setValue(rowIndex, "settle", false);//default
            footer.setValue(rowIndex, "settleType", "invoice");//default
            footer.setValue(rowIndex, "isRef", false);//default
            
            footer.setValue(rowIndex, "lot", "");//default
        } else if ("payregdbt".equals(tableName)) {
            footer.setValue(rowIndex, "c_d", 1);//default
            footer.setValue(rowIndex, "payment", false);//default
            footer.setValue(rowIndex, "isFixedCur", false);//default
            footer.setValue(rowIndex, "chequeDate", getMainData().getValue(1, "tDate"));//default
            // Only the first debit row gets the domestic currency and rate 1 by default. Later
            // rows leave them to the user or to the rate propagation.
            if (rowIndex == 1) {
                footer.setValue(rowIndex, "curId", getDomCurId());
                footer.setValue(rowIndex, "rate", 1);
            }
        } else if ("payregdepo".equals(tableName)) {
        }
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        if ("payregt".equals(tableName)) {//update
            calSettledAmt();
            calReceivedAmt();
            calSuspenseAmt();
            MacWebUtil.reloadEditTable("payregt");
        } else if ("payregdbt".equals(tableName)) {//update
            calCreditAmt();
            calSuspenseAmt();
        } else if ("payregdepo".equals(tableName)) {//update
            // Deleting any footer row recalculates that table's total and then suspense, which
            // depends on it.
            calDepoAppliedAmt();
            calSuspenseAmt();
        }
    }

    @Override
    public void afterFooterAction(final String tableName, TableAction.ActionType actionType) {
        super.afterFooterAction(tableName, actionType);
        if (tableName.equals("payregt") && actionType.equals(TableAction.ActionType.selectAllChange)) {
            EditTable eTable = (EditTable) WebUtil.findComponent("payregt");
            String columnName = eTable.getCellColumnName();
            final SqlTable payregt = getMainFooter();
            if ("settle".equals(columnName)) {
                // Rows with a negative balance are settled first, then every row is passed through
                // again. A negative row is therefore handled twice, and the first pass lets
                // credits apply before positive balances.
                for (int i = 1; i <= payregt.size(); i++) {
                    if (payregt.getValueNum(i, "bal") < 0) {
                        handleSettle(i, true);
                    }
                }
                for (int i = 1; i <= payregt.size(); i++) {
                    handleSettle(i, true);
                }
                // Received and settled amounts feed the suspense amount, so suspense is
                // recalculated last.
                calReceivedAmt();
                calSettledAmt();
                calSuspenseAmt();
            }
            eTable.fireTableDataChanged();
        }
    }

    public boolean isBlackStatus() {
        long aiId = getMainData().getLong(1, "AIId");
        String curAIType = getMainData().getString(1, "AIType");
        // An AIId of 0 means no customer or vendor is chosen, so no blacklist check is made. When
        // the check flags the party, the user is asked and true is returned, and the blackStatus
        // callback finishes the job.
        if (aiId != 0 && ErpQueryUtil.efe_check_cli_status(curAIType, aiId)) {
            StLookupDto dto = getLookupDto(curAIType, aiId);
            WebUtil.askif("blackStatus", CawGlobal.getMess("ce01_core.useBlackList").replace("%1", CawGlobal.getMess(AITypeUtil.getAIType(curAIType).getMessCode())).replace("%2", dto.getCode()), "");
            return true;
        } else {
            return false;
        }
    }

    // checks whether any footer invoice date is later than the transaction date
    private boolean isDateInvalid() {
        boolean isInvalid = false;
        Date tDate = (Date) getMainData().getValue(1, "tDate");
        SqlTable payregt = getMainFooter();//footer
        for (int i = 1; i <= payregt.size(); i++) {
            if (payregt.getValue(i, "invDate") != null
                    && tDate.compareTo((Date) payregt.getValue(i, "invDate")) < 0) {
                isInvalid = true;
                break;
            }
        }
        SqlTable payregdepo = getDepo();//footer
        for (int i = 1; i <= payregdepo.size() && isInvalid == false; i++) {
            if (payregdepo.getValue(i, "invDate") != null && tDate.compareTo((Date) payregdepo.getValue(i, "invDate")) < 0) {
                isInvalid = true;
                break;
            }
        }
        if (isInvalid) {
            WebUtil.askif("dateChange", CawGlobal.getMess("ce01_core.clearIncorrectDateData") + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
        }
        return isInvalid;
    }

    private void assign_date() {
        SqlTable payregdbt = getDbt();
        // One rate map is shared by all three tables, so each currency's rate for the new date is
        // looked up once.
        Map<String, Double> rateMap = new HashMap<>();
        for (int i = 1; i <= payregdbt.size(); i++) {
            // Only rows with no account yet follow the new transaction date for chequeDate.
            if (payregdbt.getLong(i, "accId") == 0) {
                payregdbt.setValue(i, "chequeDate", getMainData().getValue(1, "tDate"));
            }
            afterChangeFooterTDate("payregdbt", i, rateMap);
        }
        SqlTable payregt = getMainFooter();
        for (int i = 1; i <= payregt.size(); i++) {
            // When the cash-discount date falls before the new transaction date, the discount no
            // longer applies, so all three discount amounts are reset to zero.
            if (payregt.getValue(i, "cpDate") != null
                    && ((Date) payregt.getValue(i, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) < 0) {
                payregt.setValue(i, "eDiscAmt", 0);
                payregt.setValue(i, "domEDiscAmt", 0);
                payregt.setValue(i, "curDomEDiscAmt", 0);
            }
            afterChangeFooterTDate("payregt", i, rateMap);
        }
        SqlTable payregdepo = getDepo();
        for (int i = 1; i <= payregdepo.size(); i++) {
            afterChangeFooterTDate("payregdepo", i, rateMap);
        }

        MacWebUtil.reloadEditTable("payregdbt");
        MacWebUtil.reloadEditTable("payregt");
        MacWebUtil.reloadEditTable("payregdepo");
        // Totals are recalculated after the per-row changes, and suspense last because it depends
        // on the other two.
        calReceivedAmt();
        calSettledAmt();
        calSuspenseAmt();
    }


    private void removeInvalidDateFooterRecord() {
        Date tDate = (Date) getMainData().getValue(1, "tDate");
        SqlTable payregt = getMainFooter();//footer
        if (payregt != null && payregt.size() > 0) {
            // Walks backwards so that deleteRow does not shift the indexes still to be visited.
            for (int i = payregt.size(); i >= 1; i--) {
                if (payregt.getValue(i, "invDate") != null
                        && tDate.compareTo((Date) payregt.getValue(i, "invDate")) < 0) {
                    payregt.deleteRow(i);
                }
            }
        }
        SqlTable payregdepo = getDepo();//footer
        if (payregdepo != null && payregdepo.size() > 0) {
            for (int i = payregdepo.size(); i >= 1; i--) {
                if (payregdepo.getValue(i, "invDate") != null
                        && tDate.compareTo((Date) payregdepo.getValue(i, "invDate")) < 0) {
                    payregdepo.deleteRow(i);
                }
            }
        }
        MacWebUtil.reloadEditTable("payregt");
        MacWebUtil.reloadEditTable("payregdepo");
    }

    @Override
    public boolean hasTableData() {

        return hasAcFooterTableData("cleartable");

    }

    @Override
    public boolean hasAcFooterTableData(final String dialogName) {
        // When lookupType is virDept, payregt rows matter only if the virtual-department source-id
        // setting is on. Any other lookup type always checks them. A row counts as data if it has
        // a source id or a non-zero rate.
        if (!ConvertLib.toString(getVariable("lookupType")).equals("virDept") || FinanceUtil.useVirDeptSourceId(getBeId())) {
            SqlTable payregt = getMainFooter();
            for (int i = 1; i <= payregt.size(); i++) {
                if (payregt.getLong(i, "sTranId") != 0 || payregt.getDouble(i, "rate") != 0) {
                    // Asks once, for the first row found, and returns true. The named dialog's
                    // callback does the clearing.
                    WebUtil.askif(dialogName, CawGlobal.getMess("ce01_core.clearTableData") + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
                    return true;
                }
            }
        }
        // The same rule applies to deposit rows under the virDept deposit setting. A non-zero
        // depoAmt also counts as data here.
        if (!ConvertLib.toString(getVariable("lookupType")).equals("virDept") || FinanceUtil.useVirDeptDepo(getBeId())) {
            SqlTable payregdepo = getDepo();
            for (int i = 1; i <= payregdepo.size(); i++) {
                if ((payregdepo.getLong(i, "sTranId") != 0 || payregdepo.getDouble(i, "rate") != 0 || payregdepo.getDouble(i, "depoAmt") != 0)) {
                    WebUtil.askif(dialogName,
                            CawGlobal.getMess("ce01_core.clearTableData") + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean assign_ven(long venId) {
        return assign_ven(venId, true);
    }


}
