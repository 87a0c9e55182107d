/*
 * Backs the view-scoped "acApIni" screen, which edits one header record kept at row 1 of the main
 * data table. The create, read and refresh hooks all lead into prepareData. prepareData sets up
 * the rate and currency display, publishes the enableVoucherRule view variable and locks key
 * fields once the record is referenced. Edits pass through validateValue and then valueChange,
 * which keep cpDate on or after tDate and keep iniAmt, alAmt and amt in step. Picking a party that
 * fails the status check opens a "blackStatus" confirmation. dialogCallback resolves it using the
 * oldValue variable that valueChange saved.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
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
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Being view-scoped, the variables this bean sets, such as oldValue and lookupType, survive across
 * requests on the same page, so a dialog answer can find them.
 */
@ManagedBean(name = "acApIni")
@ViewScoped
public class ApIniBean extends FinanceModuleBean {
    private static final long serialVersionUID = -3048426076327431088L;
    private static int currentRowIndex = 0;

    @Override
    protected void initialized() {
        super.initialized();
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // A new record gets cpDate set to the current date before prepareData runs. iniDate
        // receives the same default afterwards.
        getMainData().setValue(1, "cpDate", DateLib.getCurDate());
        prepareData(action);

        if (getMainData() != null) {
            getMainData().setValue(1, "iniDate", DateLib.getCurDate());
        }
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);

        // The status flag defaults to false when the action carries none, so such a read skips
        // preparation and the date correction.
        if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
            SqlTable mainData = getMainData();
            Date tDate = (Date) mainData.getObject(1, "tDate");
            Date cpDate = (Date) mainData.getObject(1, "cpDate");
            // A stored cpDate earlier than tDate is raised to tDate. For example, tDate on day 10
            // and cpDate on day 5 leaves cpDate on day 10. Both dates must be present here.
            if (cpDate.compareTo(tDate) < 0) {
                mainData.setValue(1, "cpDate", tDate);
            }
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        prepareUIData(action);
        enableRateField();
        setCurSym();
        // The same posting-module check later decides whether validateValue enforces the iniDate
        // and tDate ordering.
        this.setVariable("enableVoucherRule", FinanceUtil.checkPostingModule(getBeId(), getModule()));

        // A referenced record has its party, currency, rate, eDiscRate, tDate and iniDate fields
        // set read-only. virDeptId is disabled only when useVirDeptSourceId also holds for this
        // business entity.
        boolean isReferenced = isRecordReferenced();
        WebUtil.setReadonly(isReferenced, new String[]{
                getMTName() + "_AIId",
                getMTName() + "_curId",
                getMTName() + "_rate",
                getMTName() + "_eDiscRate",
                getMTName() + "_tDate",
                getMTName() + "_iniDate"
        });

        WebUtil.setDisabled(isReferenced && FinanceUtil.useVirDeptSourceId(getBeId()), new String[]{
                getMTName() + "_virDeptId"
        });
    }

    /**
     * Has no body. prepareData calls it first, so anything added here runs before the rate and
     * currency setup.
     */
    private void prepareUIData(ModuleAction action) {


    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        // A missing append-condition list is created and attached to the parameter, so conditions
        // can be added to it without a null check.
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        if (appendConds == null) {
            appendConds = ListLib.newList();
            param.setAppendConds(appendConds);
        }

        // The currency lookup is given the "dcur" parameter set through setlookupParameter.
        if ((getMTName() + "_curId").equals(compId)) {
            setlookupParameter(param, "dcur");
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // Commands look like add_X_Y. Splitting on "_" gives X in splits[1] and Y in splits[2],
        // and both go to addRemark against the remaptran data. A command needs at least two
        // underscores to reach splits[2].
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remaptran"), "remaptran", splits[2], getBeId());
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        String id = component.getId();

        // These rate and eDiscRate checks return directly and never reach super.validateValue.
        // rate must be zero or more, and eDiscRate must lie in 0 to 100 inclusive, so 100 passes
        // and 100.5 fails.
        if ((getMTName() + "_rate").equals(id)) {
            return ConvertLib.toDouble(value) >= 0;
        } else if ((getMTName() + "_eDiscRate").equals(id)) {
            return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
        } else if ((getMTName() + "_cpDate").equals(id)) {
            // cpDate may equal tDate but may not fall before it. A failure posts the
            // dueDateInvalid error and rejects the value.
            boolean pass = ((Date) value).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0;
            if (!pass) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.dueDateInvalid"), false, true);
                return false;
            }
        } else if (FinanceUtil.checkPostingModule(getBeId(), getModule())) {
            if ((getMTName() + "_iniDate").equals(id)) {
                boolean pass = ((Date) value).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0;
                if (!pass) {
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.iniDateInvalid1"), false, true);
                    return false;
                }
            } else if ((getMTName() + "_tDate").equals(id)) {
                boolean pass = ((Date) getMainData().getValue(1, "iniDate")).compareTo((Date) value) >= 0;
                if (!pass) {
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.iniDateInvalid1"), false, true);
                    return false;
                }
            }
        }

        // Every other field, and any value that passed the checks above, falls through to the
        // superclass validation.
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        UIComponent component = vce.getComponent();
        String id = component.getId();

        // For a ven or cus party, isBlackStatus either opens a confirmation, in which case the
        // previous id and the lookup type are stored for dialogCallback, or reports false so the
        // party is assigned at once. Any other AIType value does nothing here.
        if ((getMTName() + "_AIId").equals(id)) {
            String curAIType = getMainData().getString(1, "AIType");

            if ("ven".equals(curAIType)) {
                if (isBlackStatus()) {
                    this.setVariable("oldValue", ((Long) vce.getOldValue()).longValue());
                    this.setVariable("lookupType", "ven");
                } else {
                    assign_ven();
                }
            } else if ("cus".equals(curAIType)) {
                if (isBlackStatus()) {
                    this.setVariable("oldValue", ((Long) vce.getOldValue()).longValue());
                    this.setVariable("lookupType", "cus");
                } else {
                    assign_cus();
                }
            }
        } else if ((getMTName() + "_tDate").equals(id)) {
            // When tDate changes, the rate is recalculated first. cpDate is then pulled forward to
            // tDate if needed, and both components are refreshed.
            setRateField();
            Date cpDate = (Date) getMainData().getValue(1, "cpDate");
            Date tDate = (Date) getMainData().getValue(1, "tDate");

            if (cpDate.compareTo(tDate) < 0) {
                getMainData().setValue(1, "cpDate", tDate);
            }

            WebUtil.update(new String[] {
                    getMTName() + "_cpDate",
                    getMTName() + "_rate"

            });
        } else if ((getMTName() + "_curId").equals(id)) {
            assign_cur();
        } else if ((getMTName() + "_iniAmt").equals(id) || (getMTName() + "_alAmt").equals(id)) {
            // Editing iniAmt or alAmt recomputes amt through calBal.
            calBal();
        } else if ((getMTName() + "_amt").equals(id)) {
            // Editing amt directly rebuilds iniAmt as amt + alAmt, so amt 70 with alAmt 30 gives
            // iniAmt 100. Nothing changes while both iniAmt and alAmt are zero, and only the
            // iniAmt component is refreshed.
            double amt = getMainData().getDouble(1, "amt");
            double oriAmt = getMainData().getDouble(1, "iniAmt");
            double appliedAmt = getMainData().getDouble(1, "alAmt");

            if (oriAmt != 0 || appliedAmt != 0) {
                getMainData().setDouble(1, "iniAmt", amt + appliedAmt);
                WebUtil.update(new String[] { getMTName() + "_iniAmt" });
            }
        }
    }


    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);

    }

    @Override
    protected boolean beforeSaveAction(ModuleAction action) {
        // Returns false as soon as the superclass vetoes the save, and true otherwise.
        boolean ok = super.beforeSaveAction(action);
        if (!ok) {
            return ok;
        }

        return true;
    }


    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();

        // A YES answer assigns the party for the current AIType. Any other close status restores
        // AIId from the saved oldValue and refreshes that field.
        if ("blackStatus".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                String curAIType = getMainData().getString(1, "AIType");
                if ("cus".equals(curAIType)) {
                    assign_cus();
                } else if ("ven".equals(curAIType)) {
                    assign_ven();
                }
            } else {
                getMainData().setLong(1, "AIId", (Long) getVariable("oldValue"));
                WebUtil.update(new String[] { getMTName() + "_AIId" });
            }
        } else if (dialogName.startsWith("remaptran_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remaptran"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        }
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
    }

    /**
     * Returns true only for a non-zero AIId whose client status check is true. In that case it
     * also opens the "blackStatus" dialog. In the message, %1 becomes the AIType's label and %2
     * the party's code from the lookup.
     */
    private boolean isBlackStatus() {
        long aiId = getMainData().getLong(1, "AIId");
        String curAIType = getMainData().getString(1, "AIType");
        if (aiId != 0 && ErpQueryUtil.efe_check_cli_status(curAIType, aiId)) {
            StLookupDto dto = getLookupDto(curAIType, aiId);
            WebUtil.askif("blackStatus", CawGlobal.getMess("ce01_core.useBlackList")
                    .replace("%1", CawGlobal.getMess(AITypeUtil.getAIType(curAIType).getMessCode())).replace("%2", dto.getCode()), "");

            return true;
        }
        return false;

    }

    /**
     * Fills the main row and the remaptran data from the customer record identified by the current
     * AIId.
     */
    public void assign_cus() {
        MacBeanUtil.assignCus(getMainData(), getMTName(), getEntity().getData("remaptran"), "remaptran", getMainData().getLong(1, "AIId"));
    }

    public void assign_ven() {
        MacBeanUtil.assignVen(getMainData(), getMTName(), getEntity().getData("remaptran"), "remaptran", getMainData().getLong(1, "AIId"));
    }

    /**
     * Refreshes the three amount components so they show values changed on the server.
     */
    public void updateSummaryUI() {
        WebUtil.update(new String[]{
                getMTName() + "_iniAmt",
                getMTName() + "_alAmt",
                getMTName() + "_amt"
        });
    }

    /**
     * Sets amt to iniAmt - alAmt rounded to 2 places, so 100 - 30.456 gives 69.54. The step is
     * skipped when both inputs are zero, which leaves amt as it is.
     */
    private void calBal() {
        double iniAmt = getMainData().getDouble(1, "iniAmt");
        double appliedAmt = getMainData().getDouble(1, "alAmt");

        if (iniAmt != 0 || appliedAmt != 0) {
            getMainData().setDouble(1, "amt", MathLib.round(iniAmt - appliedAmt, 2));
            updateSummaryUI();
        }
    }

}
