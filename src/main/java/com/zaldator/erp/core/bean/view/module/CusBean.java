/*
 * Backs the customer maintenance view: it prepares a loaded or new customer record, validates and
 * reacts to edits in the header and the child tables (ship-to, contacts, bank, instalment plan,
 * child companies, statement periods), and answers dialogs it opens. Lifecycle hooks call
 * prepareData first and then rebuild the statement layout, so the transient child-company columns
 * and instalment rows exist before any edit handler touches them. The statement layout lives in
 * the items field, which each updateCusstatement call rebuilds from the cusstatement table and the
 * page binds through getItems. Edits that need a yes/no answer post a named dialog, and
 * dialogCallback finishes the change under that same name.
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
import com.zaldator.erp.core.share.entity.UICompItem;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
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

@ManagedBean(name = "coreCus")
@ViewScoped
public class CusBean extends MacModuleBean {
    private static final long serialVersionUID = 1L;
    /**
     * Layout of the statement-period panel, three entries per period (starting, ending, state); it
     * is replaced, not edited, whenever the four-argument updateCusstatement runs, and the view
     * reads it through getItems.
     */
    List<UICompItem> items = new ArrayList<>();

    /**
     * Builds a five-period, option-1 layout before any entity exists; in that case the
     * three-argument updateCusstatement works on a standalone table with starting, ending and
     * state fields.
     */
    public CusBean() {
        updateCusstatement(1, 5);
    }

    @Override
    protected void initialized() {
        super.initialized();
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        Map<String, String> requestParam = FacesUtil.getRequestParamMap();
        // A positive cusId request parameter opens that existing customer through readRecord
        // instead of preparing blank data; a missing, non-numeric or zero value falls through to
        // the new-record path.
        if (requestParam != null && requestParam.containsKey("cusId") && ConvertLib.toLong(requestParam.get("cusId")) > 0) {
            getModuleController().readRecord(ConvertLib.toLong(requestParam.get("cusId")));
        } else {
            prepareData(action);
            // Row 1 of cusacc holds the account settings; its ptOption and periodNo drive the
            // period layout, and the three-argument call also resizes cusstatement to periodNo
            // rows.
            int ptOption = getEntity().getData("cusacc").getInteger(1, "ptOption");
            int periodNo = getEntity().getData("cusacc").getInteger(1, "periodNo");
            updateCusstatement(ptOption, periodNo);
        }
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Post-read work runs only when the read reported a true status; otherwise the view is
        // left as the superclass set it.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
            // Uses the four-argument form, so the loaded cusstatement rows are shown as saved
            // without being resized or recomputed, and no panel refresh is pushed.
            updateCusstatement(getEntity().getData("cusacc").getInteger(1, "ptOption"), getEntity().getData("cusacc").getInteger(1, "periodNo")
                    , false, getEntity().getData("cusstatement"));
            checkChildCompanyUse();

            Map<String, String> requestParam = FacesUtil.getRequestParamMap();
            if (requestParam != null) {
                // Request flags let the caller open the page on a chosen tab; the contact tab wins
                // when both flags are true.
                if (requestParam.containsKey("toggleContactTab") && ConvertLib.toBoolean(requestParam.get("toggleContactTab"))) {
                    MacWebUtil.toggleTab(true, true, "contactPersonTab");
                } else if (requestParam.containsKey("toggleShipTab") && ConvertLib.toBoolean(requestParam.get("toggleShipTab"))) {
                    MacWebUtil.toggleTab(true, true, "shipInfoTab");
                }
            }
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
        updateCusstatement(getEntity().getData("cusacc").getInteger(1, "ptOption"), getEntity().getData("cusacc").getInteger(1, "periodNo")
                , false, getEntity().getData("cusstatement"));
        checkChildCompanyUse();
    }

    /**
     * Fills the display-only childCoName column by fetching each distinct child company once,
     * instead of one lookup per row.
     */
    private void updateChildCoName() {
        SqlTable cuschild = getEntity().getData("cuschild");
        SqlTable childCo = MacSqlTableLib.selectDistinctTable(cuschild, "childCoId");
        if (childCo != null && childCo.size() > 0) {
            List<Long> idList = new ArrayList<>();
            for (int i = 1; i <= childCo.size(); i++) {
                idList.add(childCo.getLong(i, "childCoId"));
            }
            SqlTable cus = ErpQueryUtil.searchData("cus", idList);
            // Indexes the fetched customers by their id string so each child row can find its
            // customer with seek; a positive result is taken as the matching row.
            TableStaticIndexAdapter cusStaticIndex = new TableStaticIndexAdapter(cus) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            cusStaticIndex.action();
            int cusIndex = 0;
            // Rows whose childCoId has no fetched customer keep their current name, and a null or
            // empty distinct table skips the loop entirely.
            for (int i = 1; i <= cuschild.size(); i++) {
                cusIndex = cusStaticIndex.seek(cuschild.getValueStr(i, "childCoId"));
                if (cusIndex > 0) {
                    cuschild.setValue(i, "childCoName", MacBeanUtil.getI18nValueStr("cus", cus, cusIndex, "desc"));
                }
            }
        }
    }

    private void prepareData(ModuleAction action) {
        SqlTable cuschild = getEntity().getData("cuschild");
        // The two columns are not stored data; they are added here before updateChildCoName and
        // checkChildCompanyUse write into them.
        cuschild.addField(new SqlTableField("childCoName", String.class));
        cuschild.addField(new SqlTableField("groupUsed", Boolean.class));
        updateChildCoName();

        setPayMethod(getEntity().getData("cusacc").getString(1, "method"));

        // A curId of 0 resets the currency symbol with 0L, so the symbol never keeps the previous
        // record's currency.
        if (getEntity().getData("cusacc").getLong(1, "curId") != 0) {
            MacWebUtil.setCurSym(getEntity().getData("cusacc").getLong(1, "curId"));
        } else {
            MacWebUtil.setCurSym(0L);
        }

        setHpInfo(getEntity().getData("cusacc").getString(1, "hpSetting"));
        // Brings the instalment rows in line with installNo (trimming or appending rows) and
        // reloads that table.
        updateCushp(getEntity().getData("cusacc").getInteger(1, "installNo"));
        setVariable("countryList", MacBeanUtil.getISOCountryList());
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // Changing ptOption is accepted only while the statement table has exactly periodNo rows,
        // so the period layout matches the stored rows.
        if (ve.getComponent().getId().equals("cusacc_ptOption")) {
            return getEntity().getData("cusstatement").size() == getEntity().getData("cusacc").getInteger(1, "periodNo");
        } else if (ve.getComponent().getId().equals("cusacc_periodNo")) {
            // At least two periods are required, since the layout always has a first period and a
            // separate final period.
            return ConvertLib.toInteger(ve.getNewValue()) >= 2;
        } else if (ve.getComponent().getId().equals("cusbank")) {
            EditTable eTable = (EditTable) ve.getComponent();
            // The duplicate check for bank codes runs only for a non-empty bkopNo, so blank codes
            // can repeat until assignKeyCode fills them.
            if (eTable.getCellColumnName().equals("bkopNo") && !ve.getNewValue().toString().isEmpty()) {
                int index = MacWebUtil.getEditTableRowIndex(eTable);
                if (MacWebUtil.validateDuplicate(getEntity().getData("cusbank"), eTable.getCellColumnName(), index, ve.getNewValue())) {
                    MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_core.bkopno");
                    return false;
                }
            }
        } else if (ve.getComponent().getId().equals("cusship")) {
            EditTable eTable = (EditTable) ve.getComponent();
            // Ship codes must be unique within the table, and a non-empty country value must be an
            // accepted country code; blank values pass.
            if (eTable.getCellColumnName().equals("shipCode")) {
                if (!ve.getNewValue().toString().isEmpty()) {
                    int index = MacWebUtil.getEditTableRowIndex(eTable);
                    if (MacWebUtil.validateDuplicate(getEntity().getData("cusship"), eTable.getCellColumnName(), index, ve.getNewValue())) {
                        MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_core.shipCode");
                        return false;
                    }
                }
            } else if (eTable.getCellColumnName().equals("country")) {
                if (!ve.getNewValue().toString().isEmpty()) {
                    return MacUtil.isCountryCode(ve.getNewValue().toString());
                }
            }
        } else if (ve.getComponent().getId().equals("cushp")) {
            EditTable eTable = (EditTable) ve.getComponent();
            SqlTable cushp = getEntity().getData("cushp");
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            if (eTable.getCellColumnName().equals("hpRate")) {
                // Sums hpRate over all rows with the edited row's new value in place of its stored
                // one, rounding after each addition. Example: rows 60 and 30, editing row 2 to 45
                // gives 105.0, which is rejected with a message.
                double totalHp = 0.0;
                for (int i = 1; i <= cushp.size(); i++) {
                    if (i == index) {
                        totalHp = MathLib.round(totalHp + ConvertLib.toDouble(ve.getNewValue()), 2);
                    } else {
                        totalHp = MathLib.round(totalHp + cushp.getDouble(i, "hpRate"), 2);
                    }
                }
                if (totalHp > 100.0) {
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.hpErrorMess1"), false, true);
                    return false;
                }
            } else if (eTable.getCellColumnName().equals("aInvDay")) {
                // Days-after-invoice must not drop below any earlier row, so a new value smaller
                // than a preceding row's aInvDay is rejected; later rows are not checked here
                // because valueChange raises them instead.
                int aInvDay = ConvertLib.toInteger(ve.getNewValue());
                for (int i = 1; i <= cushp.size(); i++) {
                    if (index > i && (aInvDay < cushp.getInteger(i, "aInvDay"))) {
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.aInvDayTooSmall"), false, true);
                        return false;
                    }
                }
            }
        } else if (isIn(ve.getComponent().getId(), "cusacc_installNo", "cusacc_periodNo", "cusacc_dayOfMonth")) {
            // Instalment count, period count and day-of-month must be positive; zero or a negative
            // or unparsable value posts an invalid-input message on the field.
            if (ConvertLib.toInteger(ve.getNewValue()) <= 0) {
                MessageUtil.postMessage(ve.getComponent(), WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"));
                return false;
            }
        }
        // Any value not rejected above still goes through the superclass rules.
        return super.validateValue(ve);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        // The parameter object is taken before the superclass call so the conditions added below
        // are appended after the default ones.
        StParameter param = (StParameter) event.getSource();
        super.lookupParameter(event);
        if (event.getComponentId().equals("cusship")) {
            String columnName = event.getLookupAction().getFrom();
            // Staff looked up from a ship-to row are limited to records whose expired flag is
            // false.
            if (columnName.equals("staffId")) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("expired", "=", "false"));
            }
        } else if (event.getComponentId().equals("groupCoId")) {
            // Both the group-company lookup and the child-company lookup exclude this customer's
            // own id, so a customer cannot be its own group or child.
            param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "!= ", String.valueOf(getMainData().getLong(1, "id"))));
        } else if (event.getComponentId().equals("cuschild")) {
            String columnName = event.getLookupAction().getFrom();
            if (columnName.equals("childCoId")) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "!=", String.valueOf(getMainData().getLong(1, "id"))));
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        // recal_hp spreads 100 percent over the instalment rows; langChanged rebuilds the period
        // labels in the new language and refreshes the panel.
        if (vae.getActionCommand().equals("recal_hp")) {
            calc_hp();
        } else if (vae.getActionCommand().equals("langChanged")) {
            updateCusstatement(getEntity().getData("cusacc").getInteger(1, "ptOption"), getEntity().getData("cusacc").getInteger(1, "periodNo"), true, getEntity().getData("cusstatement"));
        } else if (vae.getActionCommand().equals("getGPS")) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            CawDialog dialog = new CawDialog("/view/erp/core/dialog/gpsSearch", "gpsSearch");
            SqlTable cusship = getEntity().getData("cusship");
            // Joins province, city and the four localized address lines into one search text for
            // the GPS dialog; the row index is passed along so the callback can write back to the
            // same ship-to row.
            String location = cusship.getString(rowIndex, "province") + " " + cusship.getString(rowIndex, "city") + " " + MacUtil.getI18nValueStr(cusship, "cusship", rowIndex, "shipAd1") + " " + MacUtil.getI18nValueStr(cusship, "cusship", rowIndex, "shipAd2") + " " + MacUtil.getI18nValueStr(cusship, "cusship", rowIndex, "shipAd3") + " " + MacUtil.getI18nValueStr(cusship, "cusship", rowIndex, "shipAd4");

            // A string made only of the joining spaces means no address was entered, so the dialog
            // gets an empty location instead.
            if(location.replace(" ", "").equals("")){
                location = "";
            }

            dialog.addParam("location", location);
            dialog.addParam("rowIndex", rowIndex);

            WebUtil.showDialog(dialog);
        } else if (vae.getActionCommand().startsWith("add_")) {
            // Commands look like add_<a>_<b>; the second and third parts are handed to addRemark
            // together with the remcus table and the entity id, and the dialog it opens returns
            // through dialogCallback under a remcus_ name.
            String[] splits = vae.getActionCommand().split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remcus"), "remcus", splits[2], getBeId());
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        if (vce.getComponent().getId().equals("methodGroup")) {
            // Passing the old value lets setPayMethod and setHpInfo tell whether the hire-purchase
            // tab or the instalment table must be switched.
            setPayMethod(vce.getNewValue().toString(), vce.getOldValue().toString(), true);
        } else if (vce.getComponent().getId().equals("hpGroup")) {
            setHpInfo(vce.getNewValue().toString(), vce.getOldValue().toString(), true);
        } else if (vce.getComponent().getId().startsWith("cusStatement_")) {
            SqlTable cusStatement = getEntity().getData("cusstatement");
            // Statement field ids have the form cusStatement_<column>_<row>, so field[1] is the
            // column and field[2] the row; for example cusStatement_ending_3 writes column ending
            // of row 3.
            String[] field = vce.getComponent().getId().split("_");
            int ptOption = getEntity().getData("cusacc").getInteger(1, "ptOption");
            int periodNo = getEntity().getData("cusacc").getInteger(1, "periodNo");
            cusStatement.setValue(Integer.parseInt(field[2]), field[1], vce.getNewValue());
            // Editing only the remark text needs no recalculation; changing a start or end
            // reshapes this and every later period.
            if (!field[1].equals("state")) {
                int rowIndex = Integer.parseInt(field[2]);
                if (field[1].equals("ending")) {
                    // With option 2 an ending below its own starting is raised to the starting
                    // value; with option 1 an ending not above the previous row's is set to
                    // previous + 1, e.g. previous 4 and new 3 gives 5.
                    if (ptOption == 2 && (cusStatement.getInteger(rowIndex, "starting") > cusStatement.getInteger(rowIndex, "ending"))) {
                        cusStatement.setValue(rowIndex, field[1], cusStatement.getInteger(rowIndex, "starting"));
                    } else if (ptOption == 1 && (rowIndex > 1) && (cusStatement.getInteger(rowIndex - 1, "ending") >= cusStatement.getInteger(rowIndex, "ending"))) {
                        cusStatement.setValue(rowIndex, field[1], cusStatement.getInteger(rowIndex - 1, "ending") + 1);
                    }
                }
                // Every later row is recomputed from its predecessor, so one edit cascades down to
                // the final period.
                for (int rec = rowIndex + 1; rec <= cusStatement.size(); rec++) {
                    resetCusstatement(ptOption, periodNo, rec, cusStatement);
                }
                updateCusstatement(ptOption, periodNo, true, cusStatement);
            }
        } else if (vce.getComponent().getId().equals("cusacc_ptOption")) {
            SqlTable cusstatement = getEntity().getData("cusstatement");
            int ptOption = (int) vce.getNewValue();
            int periodNo = getEntity().getData("cusacc").getInteger(1, "periodNo");

            // Option 2 uses day ranges while other options use month counts, so switching into or
            // out of option 2 recomputes every row from row 2; switching between other options
            // keeps the rows.
            if ((int) vce.getNewValue() == 2 || (int) vce.getOldValue() == 2) {
                resetCusstatement(ptOption, periodNo, cusstatement);
            }
            updateCusstatement(ptOption, periodNo, true, cusstatement);

        } else if (vce.getComponent().getId().equals("cusacc_periodNo")) {
            // The three-argument form adds or removes rows so the table ends with exactly the new
            // periodNo rows.
            updateCusstatement(getEntity().getData("cusacc").getInteger(1, "ptOption"), (int) vce.getNewValue(), true);

        } else if (vce.getComponent().getId().equals("cusacc_curId")) {
            boolean hasCl = false;
            // A positive internal or external credit limit means the limits were set in the old
            // currency, so the user is asked whether to reset them; the answer is handled under
            // changeCurId in dialogCallback.
            if (getEntity().getData("cusacc").getValueNum(1, "iPostCl") > 0) {
                hasCl = true;
            }
            if (!hasCl) {
                if (getEntity().getData("cusacc").getValueNum(1, "ePostCl") > 0) {
                    hasCl = true;
                }
            }
            if (hasCl) {
                WebUtil.askif("changeCurId", null, CawGlobal.getMess("ce01_core.resetPost_cl"), "");
            }
            // The new currency symbol and the two limit fields are refreshed whatever the answer
            // is.
            MacWebUtil.setCurSym(ConvertLib.toLong(vce.getNewValue()));
            WebUtil.update("cusacc_iPostCl", "cusacc_ePostCl");
        } else if (vce.getComponent().getId().equals("cusacc_installNo")) {

            updateCushp(((Integer) vce.getNewValue()), true);

        } else if (vce.getComponent().getId().equals("cus_staffId")) {
            // Asks whether the new salesperson should be copied to every ship-to row, showing the
            // new staff description; a yes is handled under changeStaffId.
            WebUtil.askif("changeStaffId", null, CawGlobal.getMess("ce01_core.updateStaffIdOfCusShip") + " " + getLookupDto("staff", ConvertLib.toLong(vce.getNewValue())).getDesc(), "");
        } else if (vce.getComponent().getId().equals("cusship")) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable cusship = getEntity().getData("cusship");
            // Edits to the code column itself are left alone; any other edit makes sure the row
            // gets a code through assignKeyCode.
            if (!eTable.getCellColumnName().equals("shipCode")) {
                if (eTable.getCellColumnName().equals("default")) {
                    // Setting a row as default clears the earlier default row, keeping at most one
                    // default per table.
                    updateEditTableDefault(rowIndex, "cusship", Boolean.valueOf(vce.getNewValue().toString()), false);
                }
                if (cusship != null && cusship.size() > 0) {
                    assignKeyCode(cusship, rowIndex, "shipCode");
                }
            }

            // A single remaining ship-to row is always made the default.
            if (cusship != null && cusship.size() == 1) {
                cusship.setValue(1, "default", true);
            }
        } else if (vce.getComponent().getId().equals("cust")) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable cust = getEntity().getData("cust");
            if (!eTable.getCellColumnName().equals("code")) {
                if (eTable.getCellColumnName().equals("default")) {
                    updateEditTableDefault(rowIndex, "cust", Boolean.valueOf(vce.getNewValue().toString()), false);
                }
                if (cust != null && cust.size() > 0) {
                    assignKeyCode(cust, rowIndex, "code");
                }
            }
            // As with ship-to rows, a lone contact row is forced to be the default.
            if (cust != null && cust.size() == 1) {
                cust.setValue(1, "default", true);
            }

        } else if (vce.getComponent().getId().equals("cusbank")) {
            //auto assign code
            EditTable eTable = (EditTable) vce.getComponent();
            // Any edit outside bkopNo assigns a bank code to the row if it needs one.
            if (!eTable.getCellColumnName().equals("bkopNo")) {
                SqlTable cusbank = getEntity().getData("cusbank");
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                assignKeyCode(cusbank, rowIndex, "bkopNo");
            }
        } else if (vce.getComponent().getId().equals("cushp")) {
            SqlTable hpInfo = getEntity().getData("cushp");
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            EditTableModel tableModel = MacWebUtil.getTableModel("cushp");
            // Raises every later row whose aInvDay is below the new value and redraws each changed
            // row, keeping days non-decreasing down the plan. Example: rows 10, 20, 15 with row 1
            // set to 18 gives 18, 20, 18.
            if ("aInvDay".equals(eTable.getCellColumnName())) {
                int aInvDay = (int) vce.getNewValue();
                for (int i = 1; i <= hpInfo.size(); i++) {
                    if (rowIndex < i) {
                        if (aInvDay > hpInfo.getInteger(i, "aInvDay")) {
                            hpInfo.setValue(i, "aInvDay", aInvDay);
                            eTable.fireTableRowUpdate(tableModel.getRowId(i));
                        }
                    }
                }
            }
        } else if (vce.getComponent().getId().equals("cuschild")) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable cuschild = getEntity().getData("cuschild");
            if (eTable.getCellColumnName().equals("childCoId")) {
                SqlTable lookupData = eTable.getLookupResult();
                // A multi-select lookup can return several companies; an empty result clears the
                // shown child name for the row.
                if (lookupData != null && lookupData.size() > 0) {
                    assignChild(lookupData, eTable, rowIndex);
                } else {
                    cuschild.setValue(rowIndex, "childCoName", "");
                }
            }
        } else if (vce.getComponent().getId().equals("groupCo")) {
            // Turning off group company drops all child rows.
            if (!vce.getNewValue().equals(true)) {
                SqlTable cuschild = getEntity().getData("cuschild");
                cuschild.clear();
            }
            MacWebUtil.reloadEditTable("cuschild");
            WebUtil.update("groupCoId");
        } else if (vce.getComponent().getId().equals("cus_expired")) {
            // Expiring the customer marks all child-company rows inactive; un-expiring leaves them
            // as they are.
            if (vce.getNewValue().equals(true)) {
                SqlTable cuschild = getEntity().getData("cuschild");
                for (int i = 1; i <= cuschild.size(); i++) {
                    cuschild.setValue(i, "inactive", true);
                }
                MacWebUtil.reloadEditTable("cuschild");
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        if ("changeStaffId".equals(dialog.getDialogName())) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            // Copies the header's staffId into every ship-to row only on YES; focus returns to the
            // staff field whatever the answer.
            if ("YES".equals(status.name())) {
                SqlTable cusship = getEntity().getData("cusship");
                for (int i = 1; i <= cusship.size(); i++) {
                    cusship.setValue(i, "staffId", getMainData().getValue(1, "staffId"));
                }
                MacWebUtil.reloadEditTable("cusship");
            }
            WebUtil.focusComponent("staffId");
        } else if ("changeCurId".equals(dialog.getDialogName())) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            SqlTable cusacc = getEntity().getData("cusacc");
            // On YES both credit limits are zeroed, because they were entered in the previous
            // currency.
            if ("YES".equals(status.name())) {
                cusacc.setValue(1, "iPostCl", 0.0);
                cusacc.setValue(1, "ePostCl", 0.0);
                WebUtil.update("cusacc_iPostCl", "cusacc_ePostCl");
            }
        } else if (dialog.getDialogName().startsWith("remcus_")) {
            // Remark dialogs carry their own remcus_ name, which loadRemark receives with the
            // dialog's result.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remcus"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        } else if ("gpsSearch".equals(dialog.getDialogName())) {
            if (DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())) {
                // The close object carries the row index sent when the dialog was opened, plus the
                // address values that assignGpsSearch writes into that row's shipAd fields.
                HashMap<String, Object> hm = (HashMap<String, Object>) dialog.getCloseObject();
                int rowIndex = ConvertLib.toInteger(hm.get("rowIndex"));
                SqlTable cusship = getEntity().getData("cusship");
                if (cusship != null && cusship.size() > 0) {
                    MacBeanUtil.assignGpsSearch(cusship, "cusship", rowIndex, "shipAd", hm);
                    assignKeyCode(cusship, rowIndex, "shipCode");
                    // As in valueChange, a lone ship-to row becomes the default after the address
                    // is filled.
                    if (cusship.size() == 1) {
                        cusship.setValue(1, "default", true);
                    }
                }
                MacWebUtil.reloadEditTable("cusship");
            }
        }
    }

    private void setHpInfo(String hpSetting) {
        setHpInfo(hpSetting, hpSetting, false);
    }

    private void setHpInfo(String hpSetting, String oldhpSetting, boolean update) {
        // An empty setting is treated as dayAfterInv, which leaves day-of-month read-only and the
        // after-invoice month read-only too.
        hpSetting = hpSetting.isEmpty() ? "dayAfterInv" : hpSetting;
        WebUtil.setReadonly(!hpSetting.equals("dayOfMonth"), "cusacc_dayOfMonth");
        WebUtil.setReadonly(hpSetting.equals("dayAfterInv"), "cusacc_aInvMonth");

        WebUtil.update("hpGroup", "cusacc_dayOfMonth", "cusacc_aInvMonth", "cusacc_installNo");
        if (update) {
            // The instalment table is redrawn only when switching into or out of dayAfterInv,
            // because that setting decides whether its aInvDay column is shown and which columns
            // are required in footerCellVisible and footerCellRequired.
            if (hpSetting.equals("dayAfterInv") || oldhpSetting.equals("dayAfterInv")) {
                WebUtil.update("cushp");
            }
        }
    }

    private void updateCushp(int installNo) {
        updateCushp(installNo, false);
    }

    private void updateCushp(int installNo, boolean update) {
        SqlTable cushp = getEntity().getData("cushp");
        // Deletes from the end while more than installNo rows exist; e.g. four rows with installNo
        // 2 removes rows 4 and then 3.
        for (int i = cushp.size(); i > 0 && i > installNo; i--) {
            cushp.deleteRow(i);
        }
        if (cushp.size() != installNo) {
            // New rows copy the last existing aInvDay (0 when the table is empty). Only when the
            // table starts empty and this is not a user change does row 1 get hpRate 100.
            int ainvdays = 0;
            if (cushp.size() > 0) {
                ainvdays = cushp.getInteger(cushp.size(), "aInvDay");
            }
            for (int i = cushp.size() + 1; i <= installNo; i++) {
                int rowIndex = cushp.addRow();
                cushp.setValue(rowIndex, "aInvDay", ainvdays);
                if (!update && i == 1) {
                    cushp.setValue(rowIndex, "hpRate", 100);
                }
            }
        }
        MacWebUtil.reloadEditTable("cushp");
    }

    private void calc_hp() {
        int installNo = getEntity().getData("cusacc").getInteger(1, "installNo");
        SqlTable cushp = getEntity().getData("cushp");
        // The last row absorbs the rounding remainder so the total is exactly 100. Example:
        // installNo 3 gives 33.33 per row, total 99.99, last row 33.33 - (99.99 - 100) = 33.34;
        // installNo 6 gives 16.67 each, total 100.02, last row 16.65.
        double hprate = MathLib.round(100.0 / installNo, 2);
        double hp_total = MathLib.round(hprate * installNo, 2);
        double last_hprate = MathLib.round(hprate - (hp_total - 100.0), 2);
        // Only a row whose index equals installNo gets the remainder; rows are assumed to number
        // installNo, as updateCushp and the footer hooks keep them.
        for (int i = 1; i <= cushp.size(); i++) {
            if (i == installNo) {
                cushp.setValue(i, "hpRate", last_hprate);
            } else {
                cushp.setValue(i, "hpRate", hprate);
            }
        }
        MacWebUtil.reloadEditTable("cushp");
    }

    private void updateCusstatement(int ptOption, int periodNo) {
        updateCusstatement(ptOption, periodNo, false);
    }

    private void updateCusstatement(int ptOption, int periodNo, boolean valueChanged) {
        SqlTable cusStatement = new SqlTable();
        // Without an entity (during construction) a temporary table with starting, ending and
        // state fields is built; otherwise the entity's cusstatement is resized in place.
        if (getEntity() != null) {
            cusStatement = getEntity().getData("cusstatement");
        } else {
            cusStatement.addField(new SqlTableField("starting", Integer.class));
            cusStatement.addField(new SqlTableField("ending", Integer.class));
            cusStatement.addField(new SqlTableField("state", String.class));
        }

        // When growing, the old final row stops being final, so it is recomputed with ordinary-row
        // rules before new rows are added after it.
        if (cusStatement.size() > 1 && cusStatement.size() < periodNo) {
            resetCusstatement(ptOption, periodNo, cusStatement.size(), cusStatement);
        }
        // Each added row after the first is computed from its predecessor and gets an itemNo of
        // its row number padded on the left to width 6.
        while (cusStatement.size() < periodNo) {
            int rec = cusStatement.addRow();
            if (rec > 1) {
                resetCusstatement(ptOption, periodNo, rec, cusStatement);
            }
            cusStatement.setValue(rec, "itemNo", StringLib.padl(StringLib.tran(rec, 0).trim(), 6, ' '));
        }
        // Each pass removes a row with deleteRow and recomputes the row at the new size, so the
        // row that ends up at periodNo gets final-period values.
        while (cusStatement.size() > periodNo) {
            cusStatement.deleteRow();
            resetCusstatement(ptOption, periodNo, cusStatement.size(), cusStatement);
        }
        updateCusstatement(ptOption, periodNo, valueChanged, cusStatement);
    }

    private void resetCusstatement(int ptOption, int periodNo, SqlTable cusStatement) {
        // Row 1 is the fixed first period, so recomputation starts at row 2.
        for (int rec = 2; rec <= cusStatement.size(); rec++) {
            resetCusstatement(ptOption, periodNo, rec, cusStatement);
        }
    }

    /**
     * Computes one row from the row above. Option other than 2: each ordinary row's ending is the
     * previous ending + 1, and the final row repeats the previous ending. Option 2 with periodNo 4
     * and row 1 ending 30: row 2 is 31-60, row 3 is 61-90, row 4 (final) is 90-90.
     */
    private void resetCusstatement(int ptOption, int periodNo, int rec, SqlTable cusStatement) {
        if (ptOption != 2) {
            if (rec != periodNo) {
                cusStatement.setValue(rec, "ending", cusStatement.getInteger(rec - 1, "ending") + 1);
            } else {
                cusStatement.setValue(rec, "ending", cusStatement.getValue(rec - 1, "ending"));
            }
        } else {
            if (rec != periodNo) {
                int preEnding = cusStatement.getInteger(rec - 1, "ending");
                // A previous ending of 0 keeps the start at 0 rather than 1.
                cusStatement.setValue(rec, "starting", (preEnding == 0) ? 0 : preEnding + 1);
                cusStatement.setValue(rec, "ending", preEnding + 30);
            } else {
                cusStatement.setValue(rec, "starting", cusStatement.getInteger(rec - 1, "ending"));
                cusStatement.setValue(rec, "ending", cusStatement.getInteger(rec - 1, "ending"));
            }
        }
    }

    private void updateCusstatement(int ptOption, int periodNo, boolean valueChanged, SqlTable cusStatement) {
        // Rebuilds the layout from scratch with three entries per period, so its size is always 3
        // × periodNo, for example 15 entries for five periods.
        items = new ArrayList<>();
        String value = "";
        for (int i = 1; i <= periodNo; i++) {
            String periodFromMess = CawGlobal.getMess("ce01_core.Period") + " " + i;
            String periodToMess = CawGlobal.getMess("ce01_core.period" + i + "To");
            String stateMess = CawGlobal.getMess("ce01_core.statementRem") + i;

            // The first period shows a fixed text (current month, or not yet due for option 2) and
            // a blank label instead of an editable ending.
            if (i == 1) {
                if (ptOption != 2) {
                    value = CawGlobal.getMess("ce01_core.curMonth");
                } else {
                    value = CawGlobal.getMess("ce01_core.notYetDue");
                }
                items.add(new UICompItem(i, "starting", periodFromMess, "Text", value, "char80"));
                items.add(new UICompItem(i, "ending", "", "Label", "", "", false, false));
                items.add(new UICompItem(i, "state", stateMess, "Textarea", cusStatement.getValueStr(i, "state"), "", false, false));
            } else if (i != periodNo) {
                if (ptOption != 2) {
                    value = CawGlobal.getMess("ce01_core.curMonth");
                } else {
                    value = cusStatement.getValueStr(i, "starting");
                }
                items.add(new UICompItem(i, "starting", periodFromMess, "Text", value, "char80", true, true, " - "));
                items.add(new UICompItem(i, "ending", periodToMess, "Num", cusStatement.getValueStr(i, "ending"), "number3_0", false, false, ((ptOption == 2) ? CawGlobal.getMess("ce01_core.day") : "")));
                items.add(new UICompItem(i, "state", stateMess, "Textarea", cusStatement.getValueStr(i, "state"), "", false, false));
            } else {
                if (ptOption != 2) {
                    value = CawGlobal.getMess("ce01_core.beforeCurMonth");
                } else {
                    value = CawGlobal.getMess("ce01_core.over");
                }
                items.add(new UICompItem(i, "starting", periodFromMess, "Text", value, "char80", true, true, ((ptOption == 2) ? "" : " - ")));
                items.add(new UICompItem(i, "ending", periodToMess, "Num", cusStatement.getValueStr(i, "ending"), "number3_0", true, false, ((ptOption == 2) ? CawGlobal.getMess("ce01_core.day") : "")));
                items.add(new UICompItem(i, "state", stateMess, "Textarea", cusStatement.getValueStr(i, "state"), "", false, false));
            }
        }

        if (valueChanged) {
            WebUtil.update("cusStatementPanel");
        }
    }

    /**
     * An empty method is treated as cod, which disables both the monthly controls and the
     * hire-purchase section.
     */
    private void setPayMethod(String method) {
        setPayMethod(method, method, false);
    }

    private void setPayMethod(String method, String oldMethod, boolean update) {
        method = method.isEmpty() ? "cod" : method;
        WebUtil.setDisabled(!method.equals("monthly"), "monthlyGroup", "cusacc_monthlyEnd");
        WebUtil.setDisabled(!method.equals("hp"), "hpInfo");

        // Only user changes refresh the monthly controls and toggle the hire-purchase tab in the
        // page: switching to hp enables that tab and opens it, while leaving hp disables it again.
        if (update) {
            WebUtil.update("monthlyGroup", "cusacc_monthlyEnd");
            if (method.equals("hp")) {
                FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_core.hpInfo']\").removeClass(\"disabled\");" +
                        "$(\"li[data-mess='ce01_core.hpInfo']\").children(\"a.nav-link\").removeClass(\"disabled\").trigger('click.bs.tab.data-api');");
            } else if (oldMethod.equals("hp")) {
                FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_core.hpInfo']\").addClass(\"disabled\");" +
                        "$(\"li[data-mess='ce01_core.hpInfo']\").children(\"a.nav-link\").addClass(\"disabled\");");
            }
        }
    }

    private void assignKeyCode(SqlTable myTable, int rowIndex, String kyeField) {
        MacBeanUtil.assignKeyCode(myTable, rowIndex, kyeField);
    }

    /**
     * Looks for the first row other than rowIndex that is marked default; a rowIndex of 0 or below
     * is treated as row 1.
     */
    private void updateEditTableDefault(int rowIndex, String tableName, boolean value, boolean needDefault) {
        EditTable eTable = (EditTable) WebUtil.findComponent(tableName);
        SqlTable cusTable = getEntity().getData(tableName);
        if (rowIndex <= 0) {
            rowIndex = 1;
        }
        boolean match = false;
        int orgIndex = 0;
        for (int i = 1; i <= cusTable.size(); i++) {
            if (i != rowIndex) {
                if (cusTable.getBoolean(i, "default")) {
                    match = true;
                    orgIndex = i;
                    break;
                }
            }
        }
        // Setting a new default clears the earlier one and redraws only that row. The needDefault
        // branch keeps the current row as default when no other row is default; both calls in this
        // class pass false.
        if (match && value) {
            cusTable.setBoolean(orgIndex, "default", false);
            eTable.fireTableRowUpdate(getTableModel(tableName).getRowId(orgIndex));
        } else if (needDefault && !match && !value) {
            cusTable.setBoolean(rowIndex, "default", true);
        }
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        if (tableName.equals("cushp") && columnName.equals("aInvDay")) {
            // The aInvDay column is shown only under the dayAfterInv setting; hpRate is required
            // in every other setting and aInvDay only under dayAfterInv.
            return getEntity().getData("cusacc").getString(1, "hpSetting").equals("dayAfterInv");
        }
        return true;
    }

    @Override
    public boolean footerCellRequired(String tableName, String columnName) {
        if (tableName.equals("cushp") && columnName.equals("hpRate")) {
            return !getEntity().getData("cusacc").getString(1, "hpSetting").equals("dayAfterInv");
        } else if (tableName.equals("cushp") && columnName.equals("aInvDay")) {
            return getEntity().getData("cusacc").getString(1, "hpSetting").equals("dayAfterInv");
        }
        return false;
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        SqlTable footer = getEntity().getData(tableName);
        if ("cusship".equals(tableName)) {
            // New ship-to rows start with the header's salesperson; adding an instalment row
            // updates installNo to the new row count.
            footer.setValue(rowIndex, "staffId", getMainData().getValue(1, "staffId"));
        } else if (tableName.equals("cushp")) {
            getEntity().getData("cusacc").setValue(1, "installNo", getEntity().getData("cushp").size());
            WebUtil.update("cusacc_installNo");
        } else if (tableName.equals("cust")) {

        }
    }

    @Override
    public void afterFooterDelete(String tableName) {
        if (tableName.equals("cushp")) {
            // The instalment plan always keeps at least one row: deleting the last one adds an
            // empty row through the table model, and installNo is then set to the new count.
            if (getEntity().getData("cushp").size() == 0) {
                getTableModel("cushp").triggerTableEvent((EditTable) WebUtil.findComponent("cushp"), TableAction.ActionType.addRow);
            }
            getEntity().getData("cusacc").setValue(1, "installNo", getEntity().getData("cushp").size());
            WebUtil.update("cusacc_installNo");
        }
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // Default and expired lock each other, so a contact or ship-to row cannot be both default
        // and expired.
        if (isIn(tableName, "cust", "cusship")) {
            if (columnName.equals("default")) {
                return !getEntity().getData(tableName).getBoolean(rowIndex, "expired");
            } else if (columnName.equals("expired")) {
                return !getEntity().getData(tableName).getBoolean(rowIndex, "default");
            }
        } else if (tableName.equals("cuschild")) {
            SqlTable child = getEntity().getData(tableName);
            if (columnName.equals("childCoId")) {
                // A child company can be chosen only while the customer is a group company and the
                // row is not already in use, as found by checkChildCompanyUse.
                return getEntity().getMainData().getBoolean(1, "groupCo") && !child.getBoolean(rowIndex, "groupUsed");
            }
        }
        return true;
    }

    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        if (tableName.equals("cuschild")) {
            // Child rows flagged groupUsed cannot be deleted; other tables follow the superclass
            // rule.
            return !getEntity().getData(tableName).getBoolean(rowIndex, "groupUsed");
        }
        return super.beforeFooterDelete(tableName, rowIndex);
    }

    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        if (isIn(tableName, "cust", "cusship")) {
            // A duplicated row never takes over the default flag, so the original stays the only
            // default.
            getEntity().getData(tableName).setBoolean(tarIndex, "default", false);
        }
    }

    public List<UICompItem> getItems() {
        return items;
    }

    public void setItems(List<UICompItem> items) {
        this.items = items;
    }

    /**
     * Spreads a multi-row lookup result: result 1 fills the edited row, and each further result
     * asks the table model for a new row. When the model refuses, that result is skipped.
     */
    public void assignChild(SqlTable lookupResult, EditTable eTable, int rowIndex) {
        SqlTable cuschild = getEntity().getData("cuschild");
        if (lookupResult != null && lookupResult.size() > 0) {
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (i != 1) {
                    boolean flag = getTableModel("cuschild").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (flag) {
                        rowIndex = eTable.getNewIndex();
                    } else {
                        continue;
                    }
                }
                cuschild.setValue(rowIndex, "childCoId", lookupResult.getValue(i, "id"));
                cuschild.setValue(rowIndex, "childCoName", MacBeanUtil.getI18nValueStr("cus", lookupResult, i, "desc"));
                // After the id and localized name are set, the table model copies the remaining
                // lookup columns into the same row.
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
            }
        }

    }

    private void checkChildCompanyUse() {

        // A group company, or a customer with no group parent, checks which of its child companies
        // are already in use; a customer that belongs to another group checks its own id instead.
        if (getMainData().getBoolean(1, "groupCo") || getMainData().getLong(1, "groupCoId") == 0) {
            SqlTable child = getEntity().getData("cuschild");
            if (child != null && child.size() > 0) {
                // Builds a comma-separated list of positive child ids, e.g. "12, 57", which is
                // sent as the cliId header of the query.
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
                    SqlTable cliUse = ErpQueryUtil.getWsDataWithHeaderParam("erp/query/checkChildCompanyUse/" + getModule(), headerParam);

                    if (cliUse != null && cliUse.size() > 0) {
                        TableStaticIndexAdapter cliUseIndex = new TableStaticIndexAdapter(cliUse) {
                            @Override
                            public String getIndexKey() {
                                return src.getLong(srcRow, "cliId") + "";
                            }
                        };
                        cliUseIndex.action();
                        // Child rows whose id appears in the cliId column of the result are
                        // flagged groupUsed, which locks their company field and blocks their
                        // deletion.
                        for (int i = 1; i <= child.size(); i++) {
                            if (cliUseIndex.seek(child.getLong(i, "childCoId") + "") > 0) {
                                child.setValue(i, "groupUsed", true);
                            }
                        }
                    }
                }
            }
        } else {
            Map<String, Object> headerParam = new HashMap<>();
            headerParam.put("cliId", getMainData().getLong(1, "id"));
            SqlTable cliUse = ErpQueryUtil.getWsDataWithHeaderParam("erp/query/checkChildCompanyUse/" + getModule(), headerParam);
            if (cliUse != null && cliUse.size() > 0) {
                // Any result for this customer's own id makes the group-company field read-only.
                WebUtil.setReadonly(true, "groupCoId");
            }
        }
    }
}
