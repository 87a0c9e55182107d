/*
 * Handles the virtual department record and its virdeptship ship table. After create, read and
 * refresh, the isBu checkbox is locked once a saved isBu record is referenced elsewhere, and the
 * ship info tab is shown only while isBu is set. In the ship table, shipCode stays unique and
 * countries must be country codes. A new default clears the previous one, and no row is both
 * default and expired.
 */
package com.zaldator.erp.core.bean.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;

public class VirDeptListener extends MacModuleRecordViewListener {

    @Override
    public void afterCreated(ModuleAction action) {
        prepareData();
    }

    @Override
    public void afterRead(ModuleAction action) {
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData();
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        prepareData();
    }

    private void prepareData() {
        boolean isBuUse = false;
        if (getEntity() != null) {
            SqlTable mainTable = getEntity().getMainData();
            long id = mainTable.getLong(1, "id");
            boolean isBu = mainTable.getBoolean(1, "isBu");

            // Only a saved record (id not 0) marked isBu is checked; the fkdatastatus query for
            // this id on virdept.virDeptId returns a ctn, and a value above 0 locks the checkbox.
            if (id != 0 && isBu) {
                SqlTable chkTable = ErpQueryUtil.getWsData("erp/query/fkdatastatus/" + id + "/virdept/virDeptId");
                if (chkTable != null && chkTable.size() > 0 && chkTable.getValueNum(1, "ctn") > 0) {
                    isBuUse = true;
                }
            }
        }
        // Called with false as well, so a new or unreferenced record gets the checkbox editable
        // again.
        WebUtil.setReadonly(isBuUse, "virdept_isBu");
        controller.setVariable("countryList", MacBeanUtil.getISOCountryList());
        MacWebUtil.toggleTab(getMainData().getBoolean(1, "isBu"), "shipInfoTab");
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        if (ve.getComponent().getId().equals("virdeptship")) {
            final EditTable eTable = (EditTable) ve.getComponent();
            if (eTable.getCellColumnName().equals("shipCode")) {
                // Empty codes are not checked; a non-empty code already present on another row is
                // refused with a duplicated message.
                if (!ve.getNewValue().toString().isEmpty()) {
                    int index = MacWebUtil.getEditTableRowIndex(eTable);
                    if (MacWebUtil.validateDuplicate(getEntity().getData("virdeptship"), eTable.getCellColumnName(), index, ve.getNewValue())) {
                        MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_core.shipCode");
                        return false;
                    }
                }
            } else if (eTable.getCellColumnName().equals("country")) {
                if (!ve.getNewValue().toString().isEmpty()) {
                    // A non-empty country must be a country code; this result is returned
                    // directly, without the parent's check.
                    return MacUtil.isCountryCode(ve.getNewValue().toString());
                }
            }
        }
        return super.validateValue(ve);
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        if (vce.getComponent().getId().equals("virdept_isBu")) {
            MacWebUtil.toggleTab(ConvertLib.toBoolean(vce.getNewValue()), "shipInfoTab");
        } else if (vce.getComponent().getId().equals("virdeptship")) {
            final EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable virdeptship = getEntity().getData("virdeptship");
            if (!eTable.getCellColumnName().equals("shipCode")) {
                // Setting default on one row clears it on the first other row that has it and
                // redraws that row.
                if (eTable.getCellColumnName().equals("default")) {
                    for (int i = 1; i <= virdeptship.size(); i++) {
                        if (i != rowIndex) {
                            if (virdeptship.getBoolean(i, "default")) {
                                virdeptship.setBoolean(i, "default", false);
                                eTable.fireTableRowUpdate(getTableModel("virdeptship").getRowId(i));
                                break;
                            }
                        }
                    }
                }
                if (virdeptship != null && virdeptship.size() > 0) {
                    // Any edit other than to shipCode runs assignKeyCode on the edited row's
                    // shipCode.
                    MacBeanUtil.assignKeyCode(virdeptship, rowIndex, "shipCode");
                }
            }
            // A sole ship row is always made default, whatever was edited.
            if (virdeptship != null && virdeptship.size() == 1) {
                virdeptship.setValue(1, "default", true);
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);

        String command = vae.getActionCommand();
        if ("langChanged".equals(command)) {
            MacWebUtil.toggleTab(getMainData().getBoolean(1, "isBu"), "shipInfoTab");
        }
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (isIn(tableName, "virdeptship")) {
            if (columnName.equals("default")) {
                // default and expired exclude each other: an expired row cannot be made default,
                // and a default row cannot be expired.
                return !getEntity().getData(tableName).getBoolean(rowIndex, "expired");
            } else if (columnName.equals("expired")) {
                return !getEntity().getData(tableName).getBoolean(rowIndex, "default");
            }
        }
        return true;
    }

    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        if(isIn(tableName,"virdeptship")){
            // The copy starts non-default, so duplicating the default row leaves only one default.
            getEntity().getData(tableName).setBoolean(tarIndex, "default", false);
        }
    }
}
