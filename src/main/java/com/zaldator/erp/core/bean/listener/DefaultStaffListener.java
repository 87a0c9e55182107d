/*
 * Keeps the staff-edit option in step with the default staff: when the first useroption row has a
 * defStaffId of 0, the useroption_editStaff field is made read-only and editStaff is forced to
 * true; otherwise the field stays editable. The same check runs after a record is created or
 * refreshed, after a read whose status flag is set, and whenever the useroption_defStaffId field
 * changes. The controller captured in controllerInitialized is the only shared state, and until it
 * arrives every handler does nothing.
 */
package com.zaldator.erp.core.bean.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;

public class DefaultStaffListener implements ModuleViewListener {

  /**
   * Set only by controllerInitialized, so any hook fired before that finds no entity and skips its
   * work.
   */
  ModuleController controller;

  @Override
  public void controllerInitialized(ViewController controller) {
    this.controller = (ModuleController) controller;
  }
  private SqlEntity getEntity() {
    if (controller != null) {
      return controller.getEntity();
    }
    return null;
  }
  @Override
  public void lookupParameter(LookupDecorateEvent event) {

  }


  /**
   * The action is not used; the result depends only on row 1 of useroption, which is treated as
   * the single options row.
   */
  private void prepareData(ModuleAction action) {
    SqlEntity myEntity = getEntity();
    if (myEntity != null) {
      SqlTable useroption = myEntity.getData("useroption");
      // Passing the comparison directly means a non-zero defStaffId re-enables the field, so the
      // lock lifts as soon as a default staff is chosen.
      WebUtil.setReadonly(useroption.getLong(1, "defStaffId") == 0, new String[] {"useroption_editStaff"});
      if (useroption.getLong(1, "defStaffId") == 0) {
        useroption.setBoolean(1,"editStaff", true);
      }    }
  }


  @Override
  public void afterCreated(ModuleAction action) {
    prepareData(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    // A read that did not report success leaves the field state untouched.
    if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData(action);
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    prepareData(action);
  }

  @Override
  public void afterSaved(ModuleAction action) {

  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    // The id is the table name joined to the column name with an underscore, matching the
    // component ids used elsewhere.
    if (vce.getComponent().getId().equals("useroption_" + "defStaffId")) {
      SqlEntity myEntity = getEntity();
      if (myEntity != null) {
        SqlTable useroption = myEntity.getData("useroption");
        WebUtil.setReadonly(useroption.getLong(1, "defStaffId") == 0, new String[] {"useroption_editStaff"});
        if (useroption.getLong(1, "defStaffId") == 0) {
          useroption.setBoolean(1,"editStaff", true);
        }
        // Unlike prepareData, this runs inside an event, so the field is re-rendered explicitly to
        // show the new read-only state and value.
        WebUtil.update(new String[] {"useroption_editStaff"});
      }
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {

  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    return true;
  }

  @Override
  public void beforeSave(ModuleAction action) {

  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {

  }
}
