/*
 * Runs a dialog that edits how an amount is split into instalments: each row of the venhp table is
 * one instalment, and its hpRate column holds a percentage. initialized reads the option, day,
 * month, instalment count and the table (as a JSON string) from the dialog parameters. It then
 * sets which fields are read-only and trims or pads the table to installNo rows. Edits to hpGroup
 * or installNo re-run those same two steps, and recal_hp spreads 100 percent evenly over the rows.
 * OK returns all values, with the table serialised back to JSON, to the dialog's caller.
 */
package com.zaldator.erp.core.bean.view.module.dialog;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.TableData;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreVenhpSetting")
@ViewScoped
public class VenHpSettingBean extends MacViewBean {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the instalment rows; tableData wraps this same table, and the OK action serialises it
     * back out.
     */
    SqlTable venhp;
    TableData tableData;


    private int hpOption;
    private int dayOfMonth;
    private int aInvMonth;
    private int installNo;

    @Override
    public DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    protected void initialized() {
        hpOption = (int) getController().getParam("hpOption");
        dayOfMonth = (int) getController().getParam("dayOfMonth");
        aInvMonth = (int) getController().getParam("aInvMonth");
        installNo = (int) getController().getParam("installNo");
        // The parameter is turned into a string with toString and parsed as a JSON table, so it
        // must arrive as JSON text or as an object whose toString yields it.
        venhp = SqlTableLib.jsonStr2sqlTable(getController().getParam("venhp").toString());
        tableData = new TableData(venhp);
        tableData.addListener(new ActionListener());

        // Read-only states are set first, then the row count is fixed; valueChanged is false here,
        // so an empty table gets 100 in the first new row.
        setHpInfo(hpOption);
        updateCushp(installNo);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        if (vae.getActionCommand().equals("recal_hp")) {
            calc_hp();
        } else if (vae.getActionCommand().equals("okButton")) {
            JSONObject obj = new JSONObject();
            obj.put("hpOption", getHpOption());
            obj.put("dayOfMonth", getDayOfMonth());
            obj.put("aInvMonth", getaInvMonth());
            obj.put("installNo", getInstallNo());
            obj.put("venhp", SqlTableLib.sqlTable2jsonStr(venhp));
            getController().closeDialog(DialogObject.DialogStatus.OK, obj);
        } else if (vae.getActionCommand().equals("cancelButton")) {
            getController().closeDialog(DialogObject.DialogStatus.CANCEL,null);
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        if (ve.getComponent().getId().equals("venhp")) {
            EditTable eTable = (EditTable) ve.getComponent();
            // The new value replaces the edited row's current rate in the sum, so the check sees
            // the total as it would be after the edit; e.g. rows 40, 30, 30 with row 2 changed to
            // 40 gives 110 and the edit is rejected.
            if (eTable.getCellColumnName().equals("hpRate")) {
                int index = tableData.getRowIndex(eTable.getCellRowid());
                double totalHp = 0;
                for (int i = 1; i <= venhp.size(); i++) {
                    // index is compared with 1-based row numbers; a new value that is not numeric
                    // makes Double.valueOf throw NumberFormatException.
                    if (i == index) {
                        totalHp = MathLib.round(totalHp + Double.valueOf(ve.getNewValue().toString()), 2);
                    } else {
                        totalHp = MathLib.round(totalHp + venhp.getDouble(i, "hpRate"), 2);
                    }
                }
                if (totalHp > 100d) {
                    WebUtil.showMessage(CawGlobal.getMess("ce01_core.hpErrorMess1"));
                    return false;
                }
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        // Both calls pass valueChanged as true, so a user change never presets the first row's
        // hpRate to 100.
        if (vce.getComponent().getId().equals("hpGroup")) {
            setHpInfo((int) vce.getNewValue(), true);
        } else if (vce.getComponent().getId().equals("installNo")) {
            updateCushp((int) vce.getNewValue(), true);
        }
    }

    private void setHpInfo(int hpOption) {
        setHpInfo(hpOption, false);
    }

    private void setHpInfo(int hpOption, boolean valueChanged) {

        // An option of 0 is handled as option 1. Option 1 makes both fields read-only, option 2
        // makes both editable, and any other value, such as 3, leaves only aInvMonth editable.
        hpOption = hpOption == 0 ? 1 : hpOption;

        WebUtil.setReadonly(hpOption != 2, "dayOfMonth");
        WebUtil.setReadonly(hpOption == 1, "aInvMonth");

        WebUtil.update("dayOfMonth", "aInvMonth");

        // The table is redrawn only on a user change, because the listener's visible and required
        // rules for aInvDay and hpRate depend on the option.
        if (valueChanged) {
            WebUtil.update("venhp");
        }
    }

    private void updateCushp(int installNo) {
        updateCushp(installNo, false);
    }

    private void updateCushp(int installNo, boolean valueChanged) {
        // Deletes rows from the end until at most installNo remain; an installNo of 0 or less
        // removes every row.
        for (int i = venhp.size(); i > 0 && i > installNo; i--) {
            venhp.deleteRow(i);
        }

            if (venhp.size() != installNo) {
                int ainvdays = 0;

                if (venhp.size() > 0) {
                    // New rows copy the last existing row's aInvDay, or 0 when the table is empty;
                    // e.g. two rows with aInvDay 30 and installNo 4 add rows 3 and 4 with aInvDay
                    // 30 and no hpRate.
                    ainvdays = venhp.getInteger( venhp.size(), "aInvDay");
                }
                for (int i = venhp.size() + 1; i <= installNo; i++) {
                    int rowIndex = venhp.addRow();
                    venhp.setValue(rowIndex, "aInvDay", ainvdays);
                    if (!valueChanged && i == 1) {
                        venhp.setValue(rowIndex, "hpRate", 100);
                    }
                }
            }

        MacWebUtil.reloadEditTable("venhp");

    }

    private void calc_hp() {

        int installNo = getInstallNo();

        // Rounding leftovers go to the last instalment so the rates add up to 100: for 3
        // instalments, 33.33 times 3 is 99.99, so the last rate is 33.34; for 6, 16.67 times 6 is
        // 100.02, so the last is 16.65.
        double hprate = MathLib.round(100d / installNo, 2);
        double hp_total = MathLib.round(hprate * installNo, 2);
        double last_hprate = MathLib.round(hprate - (hp_total - 100d), 2);

        // Only the row whose number equals installNo gets the adjusted rate, so this relies on
        // updateCushp having made the row count match installNo.
        for (int i = 1; i <= venhp.size(); i++) {
            if (i == installNo) {
                venhp.setValue( i, "hpRate", last_hprate);
            } else {
                venhp.setValue( i, "hpRate", hprate);
            }
        }


        MacWebUtil.reloadEditTable("venhp");

    }

    /**
     * Table rules for the venhp grid: aInvDay is hidden and hpRate becomes required when the
     * option is above 1, and aInvDay is always required.
     */
    class ActionListener implements TableActionListener, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellVisible(String tableName, String columnName) {
            if (tableName.equals("venhp") && columnName.equals("aInvDay")
                    && getHpOption() > 1) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public boolean isCellRequired(String tableName, String columnName) {
            if (tableName.equals("venhp") && columnName.equals("hpRate")) {
                return getHpOption() > 1;
            } else if (tableName.equals("venhp") && columnName.equals("aInvDay")) {
                return true;
            }
            return false;
        }

        @Override
        public boolean beforeAction(TableAction action) {
            EditTable eTable = action.getEditTable();

            // Adding rows by hand is blocked on venhp, so the row count changes only through
            // installNo.
            if (TableAction.ActionType.addRow.equals(action.getActionType())) {
                if("venhp".equals(eTable.getTableName())) {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * The view binds to this TableData, which wraps the same venhp table.
     */
    public TableData getTableData() {
        return tableData;
    }

    public void setTableData(TableData tableData) {
        this.tableData = tableData;
    }

    public int getHpOption() {
        return hpOption;
    }

    public void setHpOption(int hpOption) {
        this.hpOption = hpOption;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public int getaInvMonth() {
        return aInvMonth;
    }

    public void setaInvMonth(int aInvMonth) {
        this.aInvMonth = aInvMonth;
    }

    public int getInstallNo() {
        return installNo;
    }

    public void setInstallNo(int installNo) {
        this.installNo = installNo;
    }

}
