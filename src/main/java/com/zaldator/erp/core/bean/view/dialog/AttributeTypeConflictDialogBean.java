/*
 * Shows a conflict table passed in as conflictTable. The yes button closes with YES and returns
 * that table, while the no button closes with NO and returns no parameters.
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

@ManagedBean(name = "coreAttTypeConflict")
@ViewScoped
public class AttributeTypeConflictDialogBean extends MacViewBean {

  private static final long serialVersionUID = 1L;
  private SqlTable conflictTable = new SqlTable();

  @Override
  public DialogController getController() {
    return (DialogController) controller;
  }

  @Override
  protected void initialized() {
    super.initialized();

    // The reference the opener passed is kept and handed back unchanged on YES.
    conflictTable = (SqlTable) ((DialogController) controller).getParam("conflictTable");
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);

    if (vae.getComponent().getId().equals("btn_yes")) {
      Map<String, Object> params = new HashMap<>();
      params.put("conflictTable", conflictTable);
      getController().closeDialog(DialogObject.DialogStatus.YES, params);
    } else if (vae.getComponent().getId().equals("btn_no")) {
      // The caller gets a null parameter map here, so it must not read conflictTable after NO.
      getController().closeDialog(DialogObject.DialogStatus.NO, null);
    }
  }

  public SqlTable getConflictTable() {
    return conflictTable;
  }

  public void setConflictTable(SqlTable conflictTable) {
    this.conflictTable = conflictTable;
  }

}
