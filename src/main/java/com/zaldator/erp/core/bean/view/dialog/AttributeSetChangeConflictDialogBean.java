/*
 * Shows a table of attribute differences passed in as the diffTable parameter, adding a translated
 * label for each row's column type. It closes with YES, NO or CANCEL depending on the button
 * pressed. NO and CANCEL hand the same table back to the caller, while YES returns no parameters.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreAttSetChangeConflict")
@ViewScoped
public class AttributeSetChangeConflictDialogBean extends MacViewBean {

  private static final long serialVersionUID = 1L;
  private SqlTable diffTable = new SqlTable();

  @Override
  public DialogController getController() {
    return (DialogController) controller;
  }

  @Override
  protected void initialized() {
    super.initialized();

    diffTable = (SqlTable) ((DialogController) controller).getParam("diffTable");
    if (diffTable != null) {
      // The column is added before the loop below writes into it. When no table is passed, the
      // field stays null and getDiffTable returns null.
      diffTable.addField(new SqlTableField("colTypeMess", String.class));
    }

    if (diffTable != null && diffTable.size() > 0) {
      // Rows are addressed from 1 to size inclusive, so a three-row table is read at rows 1, 2 and
      // 3.
      for (int i = 1; i <= diffTable.size(); i++) {
        String colType = diffTable.getString(i, "colType");
        // The label key is built from the type, so a colType of text looks up udf.type.text.
        String colTypeMess = CawGlobal.getMess("udf.type." + colType);

        diffTable.setValue(i, "colTypeMess", colTypeMess);
      }
    }

  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);

    if (vae.getComponent().getId().equals("btn_yes")) {
      getController().closeDialog(DialogObject.DialogStatus.YES, null);
    } else if (vae.getComponent().getId().equals("btn_no")) {
      Map<String, Object> params = new HashMap<>();
      // The returned table includes the added colTypeMess column.
      params.put("diffTable", diffTable);
      getController().closeDialog(DialogObject.DialogStatus.NO, params);
    } else if (vae.getComponent().getId().equals("btn_cancel")) {
      Map<String, Object> params = new HashMap<>();
      params.put("diffTable", diffTable);
      getController().closeDialog(DialogObject.DialogStatus.CANCEL, params);
    }
  }

  public SqlTable getDiffTable() {
    return diffTable;
  }

  public void setDiffTable(SqlTable diffTable) {
    this.diffTable = diffTable;
  }

}
