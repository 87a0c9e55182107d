/*
 * A view-scoped JSF bean backs the editing screen for one "ven" record and its child tables:
 * venacc (single account row), venchild, venbank, venpayee, vent, venhp and remven. The create,
 * read and refresh hooks call prepareData, which adds helper columns, fills child company names
 * and derives the currency code and the payment and installment UI state. The read and refresh
 * hooks then run checkChildCompanyUse to lock rows and fields already in use. Validation,
 * value-change, lookup and footer callbacks keep the tables consistent: a single default per
 * table, auto-numbered keys, installment rates within 100% and non-decreasing aInvDay values.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Registered as "coreVen" and view scoped, so one instance, including curCode, serves all
 * postbacks of the same view.
 */
@ManagedBean(name = "coreVen")
@ViewScoped
public class VenBean extends MacModuleBean {

    private static final long serialVersionUID = 1L;

    /**
     * Description of the currency chosen in venacc row 1; set by prepareData and on currency
     * change, and empty when curId is 0.
     */
    private String curCode;

    @Override
    protected void initialized() {
        super.initialized();

    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The status flag defaults to false, so derived data is prepared only when the read
        // reported success.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
            // Must run after prepareData, because it writes the groupUsed column that prepareData
            // adds.
            checkChildCompanyUse();
            Map<String, String> requestParam = FacesUtil.getRequestParamMap();
            // The contact person tab opens only when the request carries toggleContactTab and it
            // converts to true; a missing or false parameter leaves the tabs as they are.
            if (requestParam != null && requestParam.containsKey("toggleContactTab")
                    && ConvertLib.toBoolean(requestParam.get("toggleContactTab"))) {
                MacWebUtil.toggleTab(true, true, "contactPersonTab");
            }
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
        checkChildCompanyUse();
    }

    /**
     * Collects the distinct childCoId values, loads those ven rows in one search, indexes them by
     * id and copies each one's localized desc into childCoName; child rows whose id is not found
     * keep their current name.
     */
    private void updateChildCoName() {
        SqlTable venchild = getEntity().getData("venchild");

        List<Long> idList = new ArrayList<Long>();
        // Distinct so each id is searched once; for example, child rows with ids 5, 5 and 9 give
        // idList [5, 9].
        SqlTable childCo = MacSqlTableLib.selectDistinctTable(venchild, "childCoId");
        if (childCo != null && childCo.size() > 0) {
            // SqlTable rows are addressed from 1 to size throughout this bean.
            for (int i = 1; i <= childCo.size(); i++) {
                idList.add(childCo.getLong(i, "childCoId"));
            }
            SqlTable ven = ErpQueryUtil.searchData("ven", idList);
            // Keys the index by the string form of id, so that seeking with getValueStr of
            // childCoId finds the same row.
            TableStaticIndexAdapter venStaticIndex = new TableStaticIndexAdapter(ven) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            venStaticIndex.action();

            int venIndex = 0;
            for (int i = 1; i <= venchild.size(); i++) {
                venIndex = venStaticIndex.seek(venchild.getValueStr(i, "childCoId"));
                // seek gives the matching row number in ven, and a value of 0 or less means no
                // match.
                if (venIndex > 0) {
                    venchild.setValue(i, "childCoName", MacBeanUtil.getI18nValueStr("ven", ven, venIndex, "desc"));
                }
            }
        }
    }

    /**
     * Runs on create, read and refresh. Columns are added before updateChildCoName writes them,
     * and every account value is read from venacc row 1.
     */
    private void prepareData(ModuleAction action) {
        SqlTable venchild = getEntity().getData("venchild");
        // childCoName and groupUsed are added here for the name display and the edit and delete
        // checks in the footer callbacks.
        venchild.addField(new SqlTableField("childCoName", String.class));
        venchild.addField(new SqlTableField("groupUsed", Boolean.class));
        updateChildCoName();

        // The one-argument overload passes update=false, so only enabled and disabled states are
        // set, with no partial refresh or tab script.
        setPayMethod(getEntity().getData("venacc").getString(1, "method"));

        // A curId of 0 means no currency is set, so no lookup is made and the code is blanked.
        if (getEntity().getData("venacc").getLong(1, "curId") != 0)
            setCurCode(getLookupDto("cur", getEntity().getData("venacc").getLong(1, "curId")).getDesc());
        else
            setCurCode("");

        setHpInfo(getEntity().getData("venacc").getString(1, "hpSetting"));
        // Trims or extends venhp to installNo rows. With valueChanged false, a first row created
        // on an empty table gets hpRate 100.
        updateCushp(getEntity().getData("venacc").getInteger(1, "installNo"));
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
    }

    public String getCurCode() {
        return curCode;
    }

    public void setCurCode(String curCode) {
        this.curCode = curCode;
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        if (ve.getComponent().getId().equals("venbank")) {
            EditTable eTable = (EditTable) ve.getComponent();
            // Blank values skip the duplicate check, so several rows may hold an empty bkopNo
            // until assignKeyCode fills them.
            if (eTable.getCellColumnName().equals("bkopNo") && !ve.getNewValue().toString().isEmpty()) {
                // Converts the edited cell's rowid to a row index so validateDuplicate is told
                // which row the new value belongs to.
                int index = getTableModel("venbank").getRowIndex(eTable.getCellRowid());
                if (MacWebUtil.validateDuplicate(getEntity().getData("venbank"), eTable.getCellColumnName(), index,
                        ve.getNewValue())) {
                    MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_core.bkopno");
                    return false;
                }
            }
        } else if (ve.getComponent().getId().equals("venpayee")) {
            EditTable eTable = (EditTable) ve.getComponent();
            if (eTable.getCellColumnName().equals("payee") && !ve.getNewValue().toString().isEmpty()) {
                int index = getTableModel("venpayee").getRowIndex(eTable.getCellRowid());
                if (MacWebUtil.validateDuplicate(getEntity().getData("venpayee"), eTable.getCellColumnName(), index,
                        ve.getNewValue())) {
                    MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_core.payee");
                    return false;
                }
            }
        } else if (isIn(ve.getComponent().getId(), "venacc_installNo", "venacc_periodNo", "venacc_dayOfMonth")) {
            // Installment count, period and day of month must be positive, so zero and negative
            // values are rejected.
            if (ConvertLib.toInteger(ve.getNewValue()) <= 0) {
                MessageUtil.postMessage(ve.getComponent(), WebMessage.MessageType.ERROR,
                        CawGlobal.getMess("ce01_core.invalid_input"));
                return false;
            }
        } else if (ve.getComponent().getId().equals("venhp")) {
            EditTable eTable = (EditTable) ve.getComponent();
            SqlTable venhp = getEntity().getData("venhp");
            // Row index of the cell being edited; that row's stored value is replaced by the
            // candidate when summing or comparing.
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            if (eTable.getCellColumnName().equals("hpRate")) {
                // Sums every row's rate, using the candidate value for the edited row and rounding
                // to 2 decimals at each step. Rates 40, 30 and 20 with row 3 changed to 35 give
                // 105 and are rejected, while 30 gives exactly 100 and is accepted.
                double totalHp = 0;
                for (int i = 1; i <= venhp.size(); i++) {
                    if (i == index) {
                        totalHp = MathLib.round(totalHp + ConvertLib.toDouble(ve.getNewValue()), 2);
                    } else {
                        totalHp = MathLib.round(totalHp + venhp.getDouble(i, "hpRate"), 2);
                    }
                }
                if (totalHp > 100.00) {
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                            CawGlobal.getMess("ce01_core.hpErrorMess1"), false, true);
                    return false;
                }
            } else if (eTable.getCellColumnName().equals("aInvDay")) {
                int aInvDay = ConvertLib.toInteger(ve.getNewValue());
                // Checks only rows before the edited one: with rows 10 and 20, entering 15 in row
                // 3 is rejected. Later rows are raised in valueChange instead.
                for (int i = 1; i <= venhp.size(); i++) {
                    if (index > i && aInvDay < venhp.getInteger(i, "aInvDay")) {
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                CawGlobal.getMess("ce01_core.aInvDayTooSmall"), false, true);
                        return false;
                    }
                }
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        // The parameter is taken before the superclass runs so conditions can be appended after
        // its own setup. Both branches exclude the current record's id, so it cannot be chosen as
        // its own group company or child.
        StParameter param = (StParameter) event.getSource();
        super.lookupParameter(event);
        if (event.getComponentId().equals("groupCoId")) {
            param.getAppendConds()
                    .add(ErpQueryUtil.simpleCond("id", "!= ", String.valueOf(getMainData().getLong(1, "id"))));
        } else if (event.getComponentId().equals("venchild")) {
            // getFrom names the column the lookup fills; only the childCoId column gets the
            // filter.
            String columnName = event.getLookupAction().getFrom();
            if (columnName.equals("childCoId")) {
                param.getAppendConds()
                        .add(ErpQueryUtil.simpleCond("id", "!=", String.valueOf(getMainData().getLong(1, "id"))));
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        // "recal_hp" redistributes installment rates. "add_" commands are split on underscores,
        // and parts 1 and 2 go to addRemark, so "add_a_b" passes "a" and "b"; such commands need
        // at least two underscores.
        if (vae.getActionCommand().equals("recal_hp")) {
            calc_hp();
        } else if (vae.getActionCommand().startsWith("add_")) {
            String[] splits = vae.getActionCommand().split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remven"), "remven", splits[2], getBeId());
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        if (vce.getComponent().getId().equals("methodGroup")) {
            // update=true refreshes the monthly fields and runs the tab script when switching into
            // or out of "hp".
            setPayMethod(vce.getNewValue().toString(), vce.getOldValue().toString(), true);
        } else if (vce.getComponent().getId().equals("venacc_curId")) {
            // Keeps the previous currency id before the confirmation dialog is raised.
            setVariable("oldCurId", ConvertLib.toLong(vce.getOldValue()));
            // Joins the labels of the positive iPostCl and ePostCl values with " / "; when both
            // are positive the message holds both labels.
            String fieldMess = "";
            if (getEntity().getData("venacc").getValueNum(1, "iPostCl") > 0.0)
                fieldMess += (fieldMess.isEmpty() ? "" : " / ") + CawGlobal.getMess("ce01_core.iPost_cl");
            if (getEntity().getData("venacc").getValueNum(1, "ePostCl") > 0.0)
                fieldMess += (fieldMess.isEmpty() ? "" : " / ") + CawGlobal.getMess("ce01_core.ePost_cl");

            boolean hasCl = false;
            if (getEntity().getData("venacc").getValueNum(1, "iPostCl") > 0.0)
                hasCl = true;
            if (!hasCl && getEntity().getData("venacc").getValueNum(1, "ePostCl") > 0.0)
                hasCl = true;

            // The "changeCurId" answer is handled in dialogCallback, which zeroes both values on
            // YES.
            if (!fieldMess.isEmpty())
                WebUtil.askif("changeCurId", null, CawGlobal.getMess("ce01_core.resetPost_cl"), "");

            // The currency code changes at once, whatever the dialog answer turns out to be.
            setCurCode(getLookupDto("cur", ConvertLib.toLong(vce.getNewValue())).getDesc());
            WebUtil.update("venacc_iPostCl", "venacc_ePostCl", "venacc_maxPOAmt");

        } else if (vce.getComponent().getId().equals("hpGroup")) {
            setHpInfo(vce.getNewValue().toString(), vce.getOldValue().toString(), true);
        } else if (vce.getComponent().getId().equals("venacc_installNo")) {
            updateCushp((Integer) vce.getNewValue(), true);
        } else if (vce.getComponent().getId().equals("vent")) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable vent = getEntity().getData("vent");
            // Editing any column but code first applies the default rule, then numbers an empty
            // code, so typing in a new row gives it the next free code.
            if (!eTable.getCellColumnName().equals("code")) {
                if (eTable.getCellColumnName().equals("default"))
                    updateEditTableDefault(rowIndex, "vent", Boolean.valueOf(vce.getNewValue().toString()), false);
                if (vent != null && vent.size() > 0)
                    assignKeyCode(vent, rowIndex, "code");
            }
            // A table with exactly one row always keeps that row as default after any edit.
            if (vent != null && vent.size() == 1)
                vent.setValue(1, "default", true);
        } else if (vce.getComponent().getId().equals("venhp")) {
            SqlTable hpInfo = getEntity().getData("venhp");
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            EditTableModel tableModel = MacWebUtil.getTableModel("venhp");
            // Raises every later row whose aInvDay is smaller than the new value. Rows 5, 10 and
            // 15 with row 1 set to 12 become 12, 12 and 15. With the validation check, this keeps
            // the column non-decreasing.
            if ("aInvDay".equals(eTable.getCellColumnName())) {
                int aInvDay = (Integer) vce.getNewValue();
                for (int i = 1; i <= hpInfo.size(); i++) {
                    if (rowIndex < i && aInvDay > hpInfo.getInteger(i, "aInvDay")) {
                        hpInfo.setValue(i, "aInvDay", aInvDay);
                        // Each changed row is redrawn by its rowid, since the table is not fully
                        // reloaded here.
                        eTable.fireTableRowUpdate(tableModel.getRowId(i));
                    }
                }
            }
        } else if (vce.getComponent().getId().equals("venbank")) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            // Any edit outside bkopNo numbers an empty bkopNo.
            if (!eTable.getCellColumnName().equals("bkopNo")) {
                SqlTable venbank = getEntity().getData("venbank");
                assignKeyCode(venbank, rowIndex, "bkopNo");
            }
        } else if (vce.getComponent().getId().equals("venchild")) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable venchild = getEntity().getData("venchild");
            if (eTable.getCellColumnName().equals("childCoId")) {
                // One lookup may return several companies, which assignChild spreads over new
                // rows; an empty result only clears the shown name.
                SqlTable lookupData = eTable.getLookupResult();
                if (lookupData != null && lookupData.size() > 0)
                    assignChild(lookupData, eTable, rowIndex);
                else
                    venchild.setValue(rowIndex, "childCoName", "");
            }
        } else if (vce.getComponent().getId().equals("groupCo")) {
            // Turning groupCo off discards every child row.
            if (!vce.getNewValue().equals(true)) {
                SqlTable venchild = getEntity().getData("venchild");
                venchild.clear();
            }
            // Reloads in both cases because childCoId editability depends on groupCo (see
            // footerCellEditable).
            MacWebUtil.reloadEditTable("venchild");
            WebUtil.update("groupCoId");
        } else if ((vce.getComponent().getId().equals(getMTName() + "_expired")) && vce.getNewValue().equals(true)) {
            SqlTable venchild = getEntity().getData("venchild");
            for (int i = 1; i <= venchild.size(); i++) {
                venchild.setValue(i, "inactive", true);
            }
            MacWebUtil.reloadEditTable("venchild");
        }

    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        // Remark dialogs carry the "remven_" prefix, and their result is loaded only on OK.
        if (dialog.getDialogName().startsWith("remven_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remven"), dialog.getDialogName(),
                        dialog.getReturn().getResult());
            }
        } else if ("changeCurId".equals(dialog.getDialogName())) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            SqlTable venacc = getEntity().getData("venacc");
            // Any answer other than YES keeps both values, even though the currency has already
            // changed.
            if ("YES".equals(status.name())) {
                venacc.setValue(1, "iPostCl", 0.0);
                venacc.setValue(1, "ePostCl", 0.0);
                WebUtil.update("venacc_iPostCl", "venacc_ePostCl");
            }
        }
    }

    /**
     * Keeps at most one row flagged default. When rowIndex becomes default, the first other
     * default row is cleared and redrawn. With needDefault, a row losing its flag keeps it if no
     * other default exists. For example, row 1 default and row 3 ticked leaves only row 3.
     */
    private void updateEditTableDefault(int rowIndex, String tableName, boolean value, boolean needDefault) {
        EditTable eTable = (EditTable) WebUtil.findComponent(tableName);
        SqlTable footer = getEntity().getData(tableName);
        // An index of 0 or less is treated as row 1.
        if (rowIndex <= 0) {
            rowIndex = 1;
        }
        boolean match = false;
        int orgIndex = 0;
        for (int i = 1; i <= footer.size(); i++) {
            if (i != rowIndex) {
                if (footer.getBoolean(i, "default")) {
                    match = true;
                    orgIndex = i;
                    // Stops at the first other default, which suffices while at most one default
                    // exists.
                    break;
                }
            }
        }
        if (match && value) {
            footer.setBoolean(orgIndex, "default", false);
            eTable.fireTableRowUpdate(getTableModel(tableName).getRowId(orgIndex));
        } else if (needDefault && !match && !value) {
            footer.setBoolean(rowIndex, "default", true);
        }
    }

    // Fills an empty key with the first free zero-padded number ("001", "002", ...).
    private void assignKeyCode(SqlTable myTable, int rowIndex, String kyeField) {
        // An existing key is never replaced.
        if (!StringLib.isEmpty(myTable.getString(rowIndex, kyeField))) {
            return;
        }
        int count = 1;
        String keyValue = "";
        while (keyValue.equals("")) {
            // Right-aligns the counter to three digits: 7 becomes "007". If validateDuplicate
            // reports "001" taken and "002" free, the row gets "002".
            String tempstr = StringLib.padl(StringLib.tran(count, 0).trim(), 3, '0');
            if (!MacWebUtil.validateDuplicate(myTable, kyeField, rowIndex, tempstr)) {
                keyValue = tempstr;
            } else {
                count = count + 1;
            }
        }
        myTable.setValue(rowIndex, kyeField, keyValue);
    }

    private void setPayMethod(String method) {
        // Old and new method are equal and update is false, so this load-time call sets enabled
        // and disabled states without refreshing components or running the script.
        setPayMethod(method, method, false);
    }

    private void setPayMethod(String method, String oldMethod, boolean update) {
        // An empty method counts as "cod", which disables both the monthly and hp controls.
        method = method.isEmpty() ? "cod" : method;
        // Monthly fields are enabled only for "monthly", and the hpInfo controls only for "hp".
        WebUtil.setDisabled(!method.equals("monthly"), "monthlyGroup", "venacc_monthlyEnd");
        WebUtil.setDisabled(!method.equals("hp"), "hpInfo");
        if (update) {
            WebUtil.update("monthlyGroup", "venacc_monthlyEnd");
            if (method.equals("hp")) {
                // Enables the hpInfo tab link and fires Bootstrap's tab click so the user is taken
                // to it; leaving "hp" disables the tab again.
                FacesAssistant.getCurrentInstance().execute(
                        "$(\"li[data-mess='ce01_core.hpInfo']\").removeClass(\"disabled\");$(\"li[data-mess='ce01_core.hpInfo']\").children(\"a.nav-link\").removeClass(\"disabled\").trigger('click.bs.tab.data-api');");
            } else if (oldMethod.equals("hp")) {
                FacesAssistant.getCurrentInstance().execute(
                        "$(\"li[data-mess='ce01_core.hpInfo']\").addClass(\"disabled\");$(\"li[data-mess='ce01_core.hpInfo']\").children(\"a.nav-link\").addClass(\"disabled\");");
            }
        }
    }

    private void setHpInfo(String hpSetting) {
        // Old and new settings are equal and update is false, so venhp is not refreshed on load.
        setHpInfo(hpSetting, hpSetting, false);
    }

    private void setHpInfo(String hpSetting, String oldhpSetting, boolean update) {
        // An empty setting counts as "dayAfterInv". dayOfMonth is editable only for "dayOfMonth",
        // and aInvMonth is read-only only for "dayAfterInv".
        hpSetting = hpSetting.isEmpty() ? "dayAfterInv" : hpSetting;
        WebUtil.setReadonly(!hpSetting.equals("dayOfMonth"), "venacc_dayOfMonth");
        WebUtil.setReadonly(hpSetting.equals("dayAfterInv"), "venacc_aInvMonth");
        WebUtil.update("hpGroup", "venacc_dayOfMonth", "venacc_aInvMonth", "venacc_installNo");
        // venhp is redrawn when switching into or out of "dayAfterInv", because aInvDay visibility
        // and the required flags in footerCellVisible and footerCellRequired depend on it.
        if (update && (hpSetting.equals("dayAfterInv") || oldhpSetting.equals("dayAfterInv")))
            WebUtil.update("venhp");
    }

    private void updateCushp(int installNo) {
        updateCushp(installNo, false);
    }

    /**
     * Makes venhp hold installNo rows. Removes rows from the end first, so lower indexes stay
     * valid, then appends rows copying the last row's aInvDay. Rows with 30 and 60 and installNo 4
     * gain rows 3 and 4 at 60. An installNo of 0 or less empties the table.
     */
    private void updateCushp(int installNo, boolean valueChanged) {
        SqlTable venhp = getEntity().getData("venhp");
        for (int i = venhp.size(); i > 0 && i > installNo; i--)
            venhp.deleteRow(i);
        if (venhp.size() != installNo) {
            int ainvdays = 0;
            if (venhp.size() > 0) {
                ainvdays = venhp.getInteger(venhp.size(), "aInvDay");
            }
            for (int i = venhp.size() + 1; i <= installNo; i++) {
                int rowIndex = venhp.addRow();
                venhp.setValue(rowIndex, "aInvDay", ainvdays);
                // Only on load, and only when the table was empty, does the first row start at
                // 100%.
                if (!valueChanged && i == 1)
                    venhp.setValue(rowIndex, "hpRate", 100);
            }
        }
        MacWebUtil.reloadEditTable("venhp");
    }

    // Splits 100% evenly over the installments; the last one absorbs the rounding difference.
    private void calc_hp() {
        int installNo = getEntity().getData("venacc").getInteger(1, "installNo");
        SqlTable venhp = getEntity().getData("venhp");
        // For 3 installments: rate 33.33, total 99.99, last 33.34. For 6: rate 16.67, total
        // 100.02, last 16.65.
        double hprate = MathLib.round(100.0 / installNo, 2);
        double hp_total = MathLib.round(hprate * installNo, 2);
        double last_hprate = MathLib.round(hprate - (hp_total - 100.00), 2);
        for (int i = 1; i <= venhp.size(); i++) {
            // The last rate goes to row installNo, which is the final row while venhp holds
            // installNo rows.
            if (i == installNo) {
                venhp.setValue(i, "hpRate", last_hprate);
            } else {
                venhp.setValue(i, "hpRate", hprate);
            }
        }
        MacWebUtil.reloadEditTable("venhp");
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("vent")) {
            if (columnName.equals("default"))
                return !getEntity().getData(tableName).getBoolean(rowIndex, "expired");
            else if (columnName.equals("expired"))
                return !getEntity().getData(tableName).getBoolean(rowIndex, "default");

        } else if (tableName.equals("venchild")) {
            SqlTable child = getEntity().getData(tableName);
            if (columnName.equals("childCoId"))
                return getEntity().getMainData().getBoolean(1, "groupCo")
                        && !child.getBoolean(rowIndex, "groupUsed");
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        if (tableName.equals("venchild"))
            return !getEntity().getData(tableName).getBoolean(rowIndex, "groupUsed");
        else
            return super.beforeFooterDelete(tableName, rowIndex);
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        if (tableName.equals("venhp") && columnName.equals("aInvDay"))
            return getEntity().getData("venacc").getString(1, "hpSetting").equals("dayAfterInv");
        else
            return true;
    }

    @Override
    public boolean footerCellRequired(String tableName, String columnName) {
        if (tableName.equals("venhp") && columnName.equals("hpRate"))
            return !getEntity().getData("venacc").getString(1, "hpSetting").equals("dayAfterInv");
        else if (tableName.equals("venhp") && columnName.equals("aInvDay"))
            return getEntity().getData("venacc").getString(1, "hpSetting").equals("dayAfterInv");
        else
            return false;
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        if (tableName.equals("venhp")) {
            // installNo follows the current venhp row count, and its field is refreshed.
            getEntity().getData("venacc").setValue(1, "installNo", getEntity().getData("venhp").size());
            WebUtil.update("venacc_installNo");
        } else if (tableName.equals("vent")) {
        }
    }

    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        // A duplicated vent row never copies the default flag, so the single default survives.
        if (isIn(tableName, "vent"))
            getEntity().getData(tableName).setBoolean(tarIndex, "default", false);
    }

    /**
     * The first lookup row fills the edited row. Each further row asks the table model to add a
     * row and uses its new index, and a refused add skips that lookup row. The model then copies
     * the lookup row's data into the target row.
     */
    public void assignChild(SqlTable lookupResult, EditTable eTable, int rowIndex) {
        SqlTable venchild = getEntity().getData("venchild");
        if (lookupResult != null && lookupResult.size() > 0) {
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (i != 1) {
                    boolean flag = getTableModel("venchild").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) {
                        continue;
                    }
                    rowIndex = eTable.getNewIndex();
                }
                venchild.setValue(rowIndex, "childCoId", lookupResult.getValue(i, "id"));
                venchild.setValue(rowIndex, "childCoName", MacBeanUtil.getI18nValueStr("ven", lookupResult, i, "desc"));
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult,
                        i);
            }
        }
    }

    private void checkChildCompanyUse() {
        // A non-group record linked to a group company asks the service about its own id, and any
        // returned row locks groupCoId. Otherwise the child ids are checked, and matching rows get
        // groupUsed.
        if (!getMainData().getBoolean(1, "groupCo") && getMainData().getLong(1, "groupCoId") != 0) {
            Map<String, Object> headerParam = new HashMap<>();
            headerParam.put("cliId", getMainData().getLong(1, "id"));
            SqlTable cliUse = ErpQueryUtil
                    .getWsDataWithHeaderParam("erp/query/checkChildCompanyUse/" + getModule(), headerParam);
            if (cliUse != null && cliUse.size() > 0) {
                WebUtil.setReadonly(true, "groupCoId");
            }
        } else {
            SqlTable child = getEntity().getData("venchild");
            if (child != null && child.size() > 0) {
                // Child ids above 0 are joined with ", ", for example "12, 15"; with none the
                // query is skipped.
                StringBuffer cliId = new StringBuffer();
                for (int i = 1; i <= child.size(); i++) {
                    if (child.getLong(i, "childCoId") > 0) {
                        if (cliId.length() > 0) {
                            cliId.append(", ");
                        }
                        cliId.append(child.getLong(i, "childCoId") + "");
                    }
                }
                if (!cliId.toString().isEmpty()) {
                    Map<String, Object> headerParam = new HashMap<>();
                    headerParam.put("cliId", cliId.toString());
                    SqlTable cliUse = ErpQueryUtil.getWsDataWithHeaderParam(
                            "erp/query/checkChildCompanyUse/" + getModule(), headerParam);
                    if (cliUse != null && cliUse.size() > 0) {
                        // Keyed by the string form of cliId so it matches the string built from
                        // each childCoId in the seek below.
                        TableStaticIndexAdapter cliUseIndex = new TableStaticIndexAdapter(cliUse) {

                            @Override
                            public String getIndexKey() {
                                return src.getLong(srcRow, "cliId") + "";
                            }
                        };
                        cliUseIndex.action();
                        for (int i = 1; i <= child.size(); i++) {
                            if (cliUseIndex.seek(child.getLong(i, "childCoId") + "") > 0) {
                                child.setValue(i, "groupUsed", true);
                            }
                        }
                    }
                }
            }
        }
    }
}
