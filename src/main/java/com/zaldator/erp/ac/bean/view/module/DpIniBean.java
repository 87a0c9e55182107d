/*
 * Backs a JSF form whose single header row (row 1 of the main data) holds a party of type vendor
 * or customer, a currency, a rate, two dates, a source transaction and three amounts, where amt is
 * kept as iniAmt minus alAmt. The create, read and refresh hooks all go through prepareData, which
 * sets field locking and rebuilds the source-transaction combo and lookup. valueChange reacts to
 * field edits by recomputing amounts, clearing the source transaction or asking a blacklist
 * question. dialogCallback finishes the edit from the view variables "oldValue" and "lookupType"
 * stored beforehand. lookupData caches the last deposit lookup result as "sourceDepoTable", which
 * the sTranId change handler reads to fill empty fields, so that autofill works only after a
 * lookup has run.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acDpIni")
@ViewScoped
public class DpIniBean extends FinanceModuleBean {

    private static final long serialVersionUID = 5918792358507092498L;
    /**
     * Both fields are static, so one value is shared by every instance of this bean in the JVM
     * rather than held per view.
     */
    private static int currentRowIndex = 0;
    private static String currentFooter = "";

    public DpIniBean() {
    }

    @Override
    protected void initialized() {
        super.initialized();
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // prepareData runs before the date default, so locking and combo setup see the freshly
        // created row.
        prepareData(action);
        if (getMainData() != null) {
            // A new record defaults its initial date to today; row 1 is the only header row this
            // bean reads or writes.
            getMainData().setValue(1, "iniDate", DateLib.getCurDate());
        }
        // The combo is built with true here and on an AIType change, and with false inside
        // prepareData.
        FinanceBeanUtil.createHeaderDepositSourceCombo(true, getController());
        refreshHeaderSTranId();
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Re-prepares only when the read reports a status of true; a missing status counts as
        // false.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        setVariable("enableVoucherRule", FinanceUtil.checkPostingModule(getBeId(), getModule()));
        enableRateField();
        setCurSym();
        // Once the record is referenced, party, currency, rate and both dates become read-only.
        // The virtual department is disabled only if virtual departments are also used for
        // deposits.
        boolean isReferenced = isRecordReferenced();
        WebUtil.setReadonly(isReferenced, getMTName() + "_AIId", getMTName() + "_curId",
                getMTName() + "_rate", getMTName() + "_tDate", getMTName() + "_iniDate");
        WebUtil.setDisabled(isReferenced && FinanceUtil.useVirDeptDepo(getBeId()), getMTName() + "_virDeptId");
        // The order field is hidden when the "ce01_trdg" app is not available.
        if(AppManager.getApp("ce01_trdg") == null){
            WebUtil.setRendered(false, getMTName() + "_orderId");
        }
        FinanceBeanUtil.createHeaderDepositSourceCombo(false, getController());
        refreshHeaderSTranId();
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {

        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        // The list is created and attached to the parameter first, so the conditions added below
        // actually reach the search.
        if (appendConds == null) {
            appendConds = ListLib.newList();
            param.setAppendConds(appendConds);
        }
        if ((getMTName() + "_curId").equals(compId)) {
            setlookupParameter(param, "dcur");
        } else if ((getMTName() + "_sTranId").equals(compId)) {
            // Both strings are dereferenced without a null check, so the row must already hold
            // sTranType and AIType values.
            String sTranType = getMainData().getString(1, "sTranType");
            String curAIType = getMainData().getString(1, "AIType");
            // With a type chosen, the search switches to the deposit lookup type for this module
            // and type. It is filtered to status Y, to the vendor when AIType is "ven" (for
            // example AIId 42 adds venId = 42), and to the virtual department when that feature
            // applies and one is set.
            if (!sTranType.isEmpty()) {
                String lookupType = BsFlowAccUtil.getDepositLookupType(getModule(), sTranType);
                param.setFormat(null);
                param.setBeId(getBeId());
                param.setStSearch(lookupType);
                event.getLookupAction().setLookupType(lookupType);
                param.addExtraField("virDeptId");
                param.addExtraField("ce01Module");
                if (curAIType.equals("ven") && getMainData().getLong(1, "AIId") > 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("venId", "=", getMainData().getLong(1, "AIId") + ""));
                }
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptSourceId(getBeId()) && virDeptId > 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + virDeptId));
                }
                appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
            } else {
                // The always-false condition makes the lookup return no rows until a source
                // transaction type is chosen.
                appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
            }
        }
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
        String lookupType = event.getLookupAction().getLookupType();
        String sTranType = getMainData().getString(1, "sTranType");
        String depoLookupType = BsFlowAccUtil.getDepositLookupType(getModule(), sTranType);
        // Only a result of the current deposit lookup type is cached. The sTranId change handler
        // later reads row 1 of it to fill virDeptId and AIId.
        if (depoLookupType.equals(lookupType)) {
            SqlTable myTable = (SqlTable) event.getSource();
            setVariable("sourceDepoTable", myTable);
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // Commands look like "add_<a>_<b>". For "add_x_y", "x" and "y" are passed with the
        // rempayreg data to addRemark. A command with fewer than three parts would throw on the
        // array access.
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("rempayreg"), "rempayreg", splits[2], getBeId());
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        String id = component.getId();
        if ((getMTName() + "_rate").equals(id)) {
            // The rate may be zero but not negative.
            return ConvertLib.toDouble(value) >= 0;
        } else if ((getMTName() + "_iniAmt").equals(id)) {
            // The initial amount may not fall below the applied amount. For example, iniAmt 100
            // with alAmt 120 is rejected with a message.
            double iniAmt = ConvertLib.toDouble(value);
            double appliedAmt = getMainData().getDouble(1, "alAmt");
            if (iniAmt - appliedAmt < 0) {
                MessageUtil.postMessage(CawGlobal.getMess("ce01_ac.orgAmtLargerAppAmt"));
                return false;
            }
        } else if ((getMTName() + "_alAmt").equals(id)) {
            // This is the same rule checked from the other side: the new applied amount may not
            // exceed the stored initial amount.
            double iniAmt = getMainData().getDouble(1, "iniAmt");
            double appliedAmt = ConvertLib.toDouble(value);
            if (iniAmt - appliedAmt < 0) {
                MessageUtil.postMessage(CawGlobal.getMess("ce01_ac.orgAmtLargerAppAmt"));
                return false;
            }
        } else if (FinanceUtil.checkPostingModule(getBeId(), getModule())) {
            if ((getMTName() + "_iniDate").equals(id)) {
                // The initial date must be on or after tDate; equal dates pass.
                boolean pass = ((Date) value).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0;
                if (!pass) {
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                            CawGlobal.getMess("ce01_ac.iniDateInvalid3"), false, true);
                    return false;
                }
            } else if ((getMTName() + "_tDate").equals(id)) {
                // The new tDate must not be later than the stored initial date.
                boolean pass = ((Date)getMainData().getValue(1, "iniDate")).compareTo((Date) value) >= 0;
                if (!pass) {
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                            CawGlobal.getMess("ce01_ac.iniDateInvalid3"), false, true);
                    return false;
                }
            }
        }
        // The parent's validation is reached only when no local rule rejected the value.
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String id = component.getId();
        // For a blacklisted party, the previous AIId and the party type are saved and the
        // assignment waits for the blackStatus dialog. Otherwise the vendor or customer data is
        // assigned at once. The old value is cast to Long, so it must be non-null.
        if ((getMTName() + "_AIId").equals(id)) {
            String curAIType = getMainData().getString(1, "AIType");
            if ("ven".equals(curAIType)) {
                if (isBlackStatus()) {
                    setVariable("oldValue", ((Long) vce.getOldValue()).longValue());
                    setVariable("lookupType", "ven");
                } else {
                    assign_ven();
                }
            } else if ("cus".equals(curAIType)) {
                if (isBlackStatus()) {
                    setVariable("oldValue", ((Long) vce.getOldValue()).longValue());
                    setVariable("lookupType", "cus");
                } else {
                    assign_cus();
                }
            }
        } else if ((getMTName() + "_AIType").equals(id)) {
            // Changing the party type clears the source transaction and rebuilds its combo and
            // lookup, because the lookup filters depend on the party.
            getMainData().setValue(1, "sTranId", 0);
            FinanceBeanUtil.createHeaderDepositSourceCombo(true, getController());
            refreshHeaderSTranId();
        } else if ((getMTName() + "_tDate").equals(id)) {
            // A new transaction date can change the rate, so the rate field is recomputed and
            // re-rendered.
            setRateField();
            WebUtil.update(getMTName() + "_rate");
        } else if ((getMTName() + "_curId").equals(id)) {
            assign_cur();
        } else if ((getMTName() + "_iniAmt").equals(id) || (getMTName() + "_alAmt").equals(id)) {
            calBal();
        } else if ((getMTName() + "_amt").equals(id)) {
            // Editing amt back-computes iniAmt as amt plus alAmt, rounded to 2 decimals. For
            // example, amt 70 and alAmt 30 give iniAmt 100. When both iniAmt and alAmt are zero,
            // iniAmt is left unchanged.
            double amt = getMainData().getDouble(1, "amt");
            double oriAmt = getMainData().getDouble(1, "iniAmt");
            double appliedAmt = getMainData().getDouble(1, "alAmt");
            if (oriAmt != 0 || appliedAmt != 0) {
                getMainData().setDouble(1, "iniAmt", MathLib.round(amt + appliedAmt, 2));
                WebUtil.update(getMTName() + "_iniAmt");
            }
        } else if ((getMTName() + "_sTranType").equals(id)) {
            // A new source type clears the chosen transaction, since its lookup type depends on
            // sTranType.
            getMainData().setValue(1, "sTranId", 0);
            refreshHeaderSTranId();
        } else if ((getMTName() + "_sTranId").equals(id)) {
            long sTranId = getMainData().getLong(1, "sTranId");
            SqlTable source = (SqlTable) getVariable("sourceDepoTable");
            long virDeptId = getMainData().getLong(1, "virDeptId");
            // Empty fields are filled only from the first row of the cached lookup table, and only
            // when that table exists and is non-empty. virDeptId is filled only when the
            // virtual-department source rule is on.
            if (sTranId > 0 && VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptSourceId(getBeId())
                    && virDeptId <= 0 && source != null && source.size() > 0) {
                getMainData().setValue(1, "virDeptId", source.getValue(1, "virDeptId"));
                WebUtil.update(getMTName() + "_virDeptId");
            }
            long AIId = getMainData().getLong(1, "AIId");
            // The party is copied from the source only when no AIId is set yet, so an existing
            // choice is never overwritten.
            if (sTranId > 0 && AIId <= 0 && source != null && source.size() > 0) {
                getMainData().setValue(1, "AIId", source.getValue(1, "AIId"));
                WebUtil.update(getMTName() + "_AIId");
            }
        }
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
    }

    @Override
    protected boolean beforeSaveAction(ModuleAction action) {
        boolean ok = super.beforeSaveAction(action);
        if (!ok) {
            return ok;
        }
        return true;
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog)vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("blackStatus".equals(dialog.getDialogName())) {
            // YES assigns the party data according to the stored type; any other close restores
            // the previous AIId.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // the blacklist question is asked for both vendors and customers
                if ("cus".equals(getVariable("lookupType"))) {
                    assign_cus();
                } else {
                    assign_ven();
                }
            } else {
                getMainData().setLong(1, "AIId", (long) getVariable("oldValue"));
                WebUtil.update(getMTName() + "_AIId");
            }
        } else if ("cleartable".equals(dialog.getDialogName())) {

            // The stored type decides what is assigned on YES and which field, curId or AIId, is
            // reset to the saved old value otherwise. The value is read with toString, so the
            // variable must be set before this dialog closes.
            String lookupType = getVariable("lookupType").toString();
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if ("cur".equals(lookupType)) {
                    assign_cur();
                } else if ("ven".equals(lookupType)) {
                    assign_ven();
                }
            } else {

                if ("cur".equals(lookupType)) {
                    getMainData().setLong(1, "curId", (long) getVariable("oldValue"));
                    WebUtil.update(getMTName() + "_curId");
                } else if ("ven".equals(lookupType)) {
                    getMainData().setLong(1, "AIId", (long) getVariable("oldValue"));
                    WebUtil.update(getMTName() + "_AIId");
                }
            }
        } else if (dialogName.startsWith("rempayreg_")) {
            // A remark dialog's result is loaded into the rempayreg data only on OK; other closes
            // discard it.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("rempayreg"), dialog.getDialogName(),
                        dialog.getReturn().getResult());
            }
        }
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
    }

    private boolean isBlackStatus() {
        // This reads the AIId already changed by the user, so the check and the message concern
        // the newly selected party.
        long aiId = getMainData().getLong(1, "AIId");
        String curAIType = getMainData().getString(1, "AIType");
        // A zero id skips the check. On a hit, the question shows the party type's label in place
        // of %1 and the party code in place of %2. The method then returns true so the caller
        // defers the assignment.
        if (aiId != 0 && ErpQueryUtil.efe_check_cli_status(curAIType, aiId)) {
            StLookupDto dto = getLookupDto(curAIType, aiId);
            WebUtil.askif("blackStatus",
                    CawGlobal.getMess("ce01_core.useBlackList")
                            .replace("%1", CawGlobal.getMess(AITypeUtil.getAIType(curAIType).getMessCode()))
                            .replace("%2", dto.getCode()), "");
            return true;
        }
        return false;
    }

    public void assign_cus() {
        MacBeanUtil.assignCus(getMainData(), getMTName(), getEntity().getData("rempayreg"), "rempayreg",
                getMainData().getLong(1, "AIId"));
    }

    public void assign_ven() {
        MacBeanUtil.assignVen(getMainData(), getMTName(), getEntity().getData("rempayreg"), "rempayreg",
                getMainData().getLong(1, "AIId"));
        // After a vendor is assigned, the source transaction is cleared because the sTranId lookup
        // filters by venId. assign_cus does not clear it.
        getMainData().setValue(1, "sTranId", 0);
        refreshHeaderSTranId();
    }

    public void updateSummaryUI() {
        WebUtil.update(getMTName() + "_iniAmt", getMTName() + "_alAmt", getMTName() + "_amt");
    }

    private void calBal() {
        double iniAmt = getMainData().getDouble(1, "iniAmt");
        double appliedAmt = getMainData().getDouble(1, "alAmt");
        // When both amounts are zero, nothing is computed or refreshed. Otherwise amt is set only
        // if the balance is non-negative, for example iniAmt 150 and alAmt 40 give amt 110. A
        // negative balance leaves the old amt, but the three fields are still refreshed.
        if (iniAmt != 0 || appliedAmt != 0) {
            if (iniAmt - appliedAmt >= 0) {
                getMainData().setDouble(1, "amt", MathLib.round(iniAmt - appliedAmt, 2));
            }
            updateSummaryUI();
        }
    }

    public void refreshHeaderSTranId() {
        String compId = getMTName() + "_sTranId";
        String sTranType = getMainData().getValueStr(1, "sTranType");
        // The field is disabled when no source type is chosen or the type is "--". Its lookup type
        // is updated only if the component is found in the view, and it is re-rendered either way.
        boolean disable = sTranType.isEmpty() || sTranType.equals("--");
        WebUtil.setDisabled(disable, compId);
        LookupField sTranIdField = (LookupField) WebUtil.findComponent(compId);
        if (sTranIdField != null) {
            sTranIdField.setLookupType(getSTranLookupType());
        }
        WebUtil.update(compId);
    }

    public String getSTranLookupType() {
        String lookupType = "";
        // Before any main data exists, the empty string is returned instead of asking for a lookup
        // type.
        if (getMainData() != null) {
            String sTranType = getMainData().getValueStr(1, "sTranType");
            lookupType = BsFlowAccUtil.getDepositLookupType(getModule(), sTranType);
        }
        return lookupType;
    }
}
