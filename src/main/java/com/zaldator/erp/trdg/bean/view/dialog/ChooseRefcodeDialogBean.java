/*
 * Shows a caller-supplied table of reference codes where the user can tick at most one row per
 * proId. "confirm" returns a map from proId to the code or row number, and "cancel" closes with no
 * data. The title shows a customer or vendor label depending on isCusRef.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.DialogObject;

import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgChooseRefcodeDialog")
@ViewScoped
public class ChooseRefcodeDialogBean extends ViewBean {

  private static final long serialVersionUID = 1L;
  /**
   * isCusRef picks the title key. refCodeOnly decides whether confirm returns refCode or the row
   * number.
   */
  boolean isCusRef = true;
  boolean refCodeOnly = true;
  SqlTable showTable;

  @Override
  protected void initialized() {
    super.initialized();
    isCusRef = ConvertLib.toBoolean(getController().getParam("isCusRef"));
    refCodeOnly = ConvertLib.toBoolean(getController().getParam("refCodeOnly"));
    // The table is passed as an object parameter. An empty table is used when it is absent.
    showTable = (SqlTable) getController().getParam("refCodeTable");
    if (showTable == null) {
      showTable = new SqlTable();
    }
  }

  private DialogController getController() {
    return (DialogController) controller;
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    UIComponent component = vce.getComponent();
    // Only changes on the component with id "footer" are handled, and that component is treated as
    // an EditTable.
    if ("footer".equals(component.getId())) {
      EditTable eTable = (EditTable) vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = getTableModel(tableName);
      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
      if ("selected".equals(columnName)) {
        // Ticking a row unticks and redraws every other row with the same proId. For example, if
        // rows 2 and 5 share a proId, ticking 5 clears 2. Unticking a row changes nothing else.
        if (ConvertLib.toBoolean(vce.getNewValue())) {
          long proId = showTable.getLong(rowIndex, "proId");
          // Iterating a SqlTable yields 1-based row numbers.
          for (int rec : showTable) {
            if (rec == rowIndex)
              continue;
            long curProId = showTable.getLong(rec, "proId");
            if (curProId == proId) {
              showTable.setValue(rec, "selected", false);
              eTable.fireTableRowUpdate(tableModel.getRowId(rec));
            }
          }
        }
      }
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String actionCommand = vae.getActionCommand();
    if ("confirm".equals(actionCommand)) {
      // Keyed by proId, so a later selected row with the same proId would replace an earlier one.
      // The rule in valueChange keeps one per proId.
      Map<Long, String> obj = new HashMap<>();
      for (int rec : showTable) {
        if (showTable.getBoolean(rec, "selected")) {
          long proId = showTable.getLong(rec, "proId");
          String refCode = showTable.getValueStr(rec, "refCode");
          if (!refCodeOnly) {
            // When refCodeOnly is false, the value is the row number as text, for example "3" for
            // row 3.
            refCode = rec + "";
          }
          obj.put(proId, refCode);
        }
      }
      ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);
      return;
    } else if ("cancel".equals(actionCommand)) {
      ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
      return;
    }
  }

  public SqlTable getShowTable() {
    return showTable;
  }

  public void setShowTable(SqlTable showTable) {
    this.showTable = showTable;
  }

  /**
   * Uses the customer ref code message key when isCusRef is true, otherwise the vendor one.
   */
  public String getTitle() {
    return CawGlobal.getMess(isCusRef ? "ce01_trdg.cusRefCode" : "ce01_trdg.venRefCode");
  }
}
