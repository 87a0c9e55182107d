/*
 * Backs the view-scoped "acArIni" screen, which edits one header record kept at row 1 of the main
 * data table. The create, read and refresh hooks all run prepareData, which sets the rate and
 * currency display, publishes enableVoucherRule and locks key fields for referenced records.
 * validateValue checks rate, discount and date ordering before valueChange applies an edit.
 * valueChange keeps cpDate on or after tDate, balances iniAmt, alAmt and amt, and fills remartran
 * lines from a chosen ship code. A party that fails the status check triggers a "blackStatus"
 * confirmation, and dialogCallback resolves it with the oldValue stored during valueChange.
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
 * As a view-scoped bean, its variables such as oldValue persist across requests on this page,
 * which the confirmation round-trip depends on.
 */
@ManagedBean(name = "acArIni")
@ViewScoped
public class ArIniBean extends FinanceModuleBean {
    private static final long serialVersionUID = -3048426076327431088L;
    private static int currentRowIndex = 0;

    @Override
    protected void initialized() {
        super.initialized();
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // Only iniDate is defaulted to the current date on creation; cpDate is left unset here.
        prepareData(action);

        if (getMainData() != null) {
            getMainData().setValue(1, "iniDate", DateLib.getCurDate());
        }
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The read status defaults to false, and in that case both the preparation and the cpDate
        // correction are skipped.
        if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
            SqlTable mainData = getMainData();
            Date tDate = (Date) mainData.getObject(1, "tDate");
            Date cpDate = (Date) mainData.getObject(1, "cpDate");
            // An earlier cpDate is lifted to tDate. For example, cpDate on day 3 with tDate on day
            // 8 becomes day 8. Both values must be present.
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
        // The posting-module result here also decides whether validateValue checks iniDate against
        // tDate.
        this.setVariable("enableVoucherRule", FinanceUtil.checkPostingModule(getBeId(), getModule()));

        // Being referenced makes the party, currency, rate, eDiscRate, tDate and iniDate fields
        // read-only. virDeptId is disabled only if useVirDeptSourceId also applies.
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
     * Has no body. It runs first in prepareData.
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
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        // A missing condition list is created and set on the parameter, so the ship-code branch
        // below can add to it directly.
        List<FormatCond> appendConds = param.getAppendConds();
        if (appendConds == null) {
            appendConds = ListLib.newList();
            param.setAppendConds(appendConds);
        }
        if ((getMTName() + "_curId").equals(compId)) {
            setlookupParameter(param, "dcur");
        } else if ("remartran_shipCodeId".equals(compId)) {
            // Limits ship-code choices to rows whose hId equals the header AIId, passed as a
            // string. For example, AIId 42 gives the condition hId = "42".
            param.getAppendConds().add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "AIId") + ""));
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if (command.startsWith("add_")) {
            // A command of the form add_X_Y passes X and Y to addRemark against the remartran
            // data. It needs at least two underscores to reach splits[2].
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remartran"), "remartran", splits[2], getBeId());
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        String id = component.getId();

        // rate must be zero or more, and eDiscRate must lie in 0 to 100 inclusive. These two
        // checks return without calling super.validateValue.
        if ((getMTName() + "_rate").equals(id)) {
            return ConvertLib.toDouble(value) >= 0;
        } else if ((getMTName() + "_eDiscRate").equals(id)) {
            return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
        } else if ((getMTName() + "_cpDate").equals(id)) {
            boolean pass = ((Date) value).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0;
            if (!pass) {
                // Existing messages are cleared first, so the dueDateInvalid error for a cpDate
                // earlier than tDate shows on its own.
                MessageUtil.clearMessage();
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

        // Values that pass, and fields with no rule here, go on to the superclass validation.
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        UIComponent component = vce.getComponent();
        String id = component.getId();

        // For cus or ven, a party that isBlackStatus flags has its previous id and lookup type
        // stored for dialogCallback. Otherwise the party is assigned immediately. Other AIType
        // values are ignored.
        if ((getMTName() + "_AIId").equals(id)) {
            String curAIType = getMainData().getString(1, "AIType");

            if ("cus".equals(curAIType)) {
                if (isBlackStatus()) {
                    this.setVariable("oldValue", ((Long) vce.getOldValue()).longValue());
                    this.setVariable("lookupType", "cus");
                } else {
                    assign_cus();
                }
            } else if ("ven".equals(curAIType)) {
                if (isBlackStatus()) {
                    this.setVariable("oldValue", ((Long) vce.getOldValue()).longValue());
                    this.setVariable("lookupType", "ven");
                } else {
                    assign_ven();
                }
            }
        } else if ((getMTName() + "_tDate").equals(id)) {
            // The rate is recalculated before cpDate is compared, so the refresh of both
            // components shows the new rate and the corrected cpDate.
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
        } else if ("remartran_shipCodeId".equals(id)) {
            // The newly chosen ship code fills the remartran data from the "cusship" source. The
            // true flag is passed through to MacBeanUtil.assignShipCode.
            MacBeanUtil.assignShipCode(getEntity().getData("remartran"), "remartran", "cusship", (Long) vce.getNewValue(), true);
        } else if ((getMTName() + "_iniAmt").equals(id) || (getMTName() + "_alAmt").equals(id)) {
            // A change to iniAmt or alAmt recomputes amt through calBal.
            calBal();
        } else if ((getMTName() + "_amt").equals(id)) {
            // Editing amt sets iniAmt to amt + alAmt rounded to 2 places, so 70.004 + 30 gives
            // 100.0. Nothing happens while iniAmt and alAmt are both zero.
            double amt = getMainData().getDouble(1, "amt");
            double oriAmt = getMainData().getDouble(1, "iniAmt");
            double appliedAmt = getMainData().getDouble(1, "alAmt");


            if (oriAmt != 0 || appliedAmt != 0) {
                getMainData().setDouble(1, "iniAmt", MathLib.round(amt + appliedAmt, 2));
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
        // A superclass veto is returned as is; otherwise the save goes ahead with true.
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

        // Answering YES assigns the party for the current AIType. Any other answer puts the saved
        // oldValue back into AIId and refreshes it.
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
        } else if (dialogName.startsWith("remartran_")
                && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            // Runs only for dialogs named with the remartran_ prefix that closed with OK, loading
            // their result into the remartran data.
            MacBeanUtil.loadRemark(getEntity().getData("remartran"), dialog.getDialogName(), dialog.getReturn().getResult());
        }
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
    }

    /**
     * True only when AIId is non-zero and the client status check succeeds. It then asks for
     * confirmation, with %1 filled by the AIType's label and %2 by the party's code.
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
     * Copies the customer details for the current AIId into the main row and the remartran data.
     */
    public void assign_cus() {
        MacBeanUtil.assignCus(getMainData(), getMTName(), getEntity().getData("remartran"), "remartran", getMainData().getLong(1, "AIId"));
    }

    public void assign_ven() {
        MacBeanUtil.assignVen(getMainData(), getMTName(), getEntity().getData("remartran"), "remartran", getMainData().getLong(1, "AIId"));
    }

    /**
     * Pushes the three amount fields back to the page after a server-side recalculation.
     */
    public void updateSummaryUI() {
        WebUtil.update(new String[]{
                getMTName() + "_iniAmt",
                getMTName() + "_alAmt",
                getMTName() + "_amt"
        });
    }

    /**
     * amt becomes round(iniAmt - alAmt, 2), so 250 - 99.999 gives 150.0. It is left untouched when
     * both inputs are zero.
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
