/*
 * Drives a department record screen that has a deptship edit table of shipping addresses and a
 * shipInfoTab shown only when the main record's beDept flag is set. Refreshes load an ISO country
 * list into a controller variable and re-evaluate the tab. Cell validation rejects duplicate
 * shipCode values and unknown country codes. Edits keep at most one default address, fill in
 * missing ship codes, and make a lone row the default. Footer rules stop a row from being both
 * default and expired, and a duplicated row never inherits the default flag.
 */
package com.zaldator.erp.core.bean.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("Duplicates")
public class DeptCtlaccListener extends MacModuleRecordViewListener {

  @Override
  public void afterCreated(ModuleAction action) {
    prepareData(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData(action);
    }

  }

  @Override
  public void afterRefresh(ModuleAction action) {
    prepareData(action);
  }

  private void prepareData(ModuleAction action) {
    controller.setVariable("countryList", MacBeanUtil.getISOCountryList());
    // Reads beDept from row 1 of the main data, so the tab follows the stored value after create,
    // read or refresh.
    MacWebUtil.toggleTab(getMainData().getBoolean(1, "beDept"), "shipInfoTab");
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    if (ve.getComponent().getId().equals("deptship")) {
      EditTable eTable = (EditTable) ve.getComponent();
      if (eTable.getCellColumnName().equals("shipCode")) {
        if (!ve.getNewValue().toString().isEmpty()) {
          int index = MacWebUtil.getEditTableRowIndex(eTable);
          // The row's own index is passed so the row is not reported as duplicating itself; a
          // duplicate adds a message and rejects the edit.
          if (MacWebUtil.validateDuplicate(getEntity().getData("deptship"),
              eTable.getCellColumnName(), index, ve.getNewValue())) {
            MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_core.shipCode");
            return false;
          }
        }
      }
      else if (eTable.getCellColumnName().equals("country")) {
        if (!ve.getNewValue().toString().isEmpty()) {
          // Returns here, so a non-empty country skips the superclass validation; an empty value
          // falls through to it.
          return MacUtil.isCountryCode(ve.getNewValue().toString());
        }
      }
    }
    return super.validateValue(ve);
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    // The superclass runs first, so the handling below sees any changes it makes.
    super.valueChange(vce);
    if (vce.getComponent().getId().equals("dept_beDept")) {
      MacWebUtil.toggleTab(ConvertLib.toBoolean(vce.getNewValue()), "shipInfoTab");
    }
    else if (vce.getComponent().getId().equals("deptship")) {
      EditTable eTable = (EditTable) vce.getComponent();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      SqlTable deptship = getEntity().getData("deptship");
      if (! eTable.getCellColumnName().equals("shipCode")) {
        if (eTable.getCellColumnName().equals("default")) {
          // Clears the first other row that is marked default and stops, which keeps a single
          // default as long as at most one existed before; the row update event redraws that row
          // in the table.
          for (int i = 1; i <= deptship.size(); i++) {
            if (i != rowIndex && deptship.getBoolean(i, "default")) {
              deptship.setBoolean(i, "default", false);
              eTable.fireTableRowUpdate(getTableModel("deptship").getRowId(i));
              break;
            }
          }
        }
        if (deptship != null && deptship.size() > 0) {
          // Runs after any edit except to shipCode itself, so a row gets a key code without
          // overwriting one the user is typing.
          MacBeanUtil.assignKeyCode(deptship, rowIndex, "shipCode");
        }
      }
      // With exactly one row, that row is always the default, whatever the user set.
      if (deptship != null && deptship.size() == 1) {
        deptship.setValue(1, "default", true);
      }
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);

    String command = vae.getActionCommand();
    if ("langChanged".equals(command)) {
      // After a language switch the tab visibility is re-applied from the stored beDept value.
      MacWebUtil.toggleTab(getMainData().getBoolean(1, "beDept"), "shipInfoTab");
    } else if ("goToBefile".equals(command)) {
      Map<String, Object> params = new HashMap<>();
      // The frame receives the main record's id as beId.
      params.put("beId", getMainData().getLong(1, "id"));
      WebUtil.openFrame("beFile", params);
    }
  }

  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    if (isIn(tableName, "deptship")) {
      if (columnName.equals("default")) {
        // Default and expired lock each other: an expired row cannot be made default, and a
        // default row cannot be marked expired.
        return !getEntity().getData(tableName).getBoolean(rowIndex, "expired");
      }
      else if (columnName.equals("expired")) {
        return !getEntity().getData(tableName).getBoolean(rowIndex, "default");
      }
    }
    return true;
  }

  @Override
  public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
    if (isIn(tableName, "deptship")) {
      // The copy is cleared so duplicating the default row does not leave two defaults.
      getEntity().getData(tableName).setBoolean(tarIndex, "default", false);
    }
  }
}
