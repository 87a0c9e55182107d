/*
 * Shows a conflict table passed in as conflictTable. The yes button closes with OK status and
 * returns the table, while the no button closes with CANCEL and no parameters.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreAttValueConflict")
@ViewScoped
public class AttributeValueConflictDialogBean extends MacViewBean {

  private static final long serialVersionUID = 1L;
  private SqlTable conflictTable = new SqlTable();

  @Override
  public DialogController getController() {
    return (DialogController) controller;
  }

  @Override
  protected void initialized() {
    super.initialized();

    conflictTable = (SqlTable) ((DialogController) controller).getParam("conflictTable");
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);

    if (vae.getComponent().getId().equals("btn_yes")) {
      Map<String, Object> params = new HashMap<>();
      params.put("conflictTable", conflictTable);
      // The status here is OK rather than YES, so callers must test for OK to detect acceptance.
      getController().closeDialog(DialogObject.DialogStatus.OK, params);
    } else if (vae.getComponent().getId().equals("btn_no")) {
      // No parameter map is passed, so a caller handling CANCEL gets null instead of the table.
      getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
    }
  }

  public SqlTable getConflictTable() {
    return conflictTable;
  }

  public void setConflictTable(SqlTable conflictTable) {
    this.conflictTable = conflictTable;
  }

}
