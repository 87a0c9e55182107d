/*
 * Backs a read-only table dialog: initialized takes the "tableName" and "data" parameters from the
 * dialog controller and wraps the data in a TableData for the view, and beforeClose never blocks
 * closing.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.web.component.edittable.TableData;
import com.zaldator.web.config.DialogObject;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "readonly")
@ViewScoped
public class ReadonlyTableBean extends ViewBean implements DialogViewListener {

  private static final long serialVersionUID = 1L;

  private String tableName;
  private TableData tableData;

  @Override
  public boolean beforeClose(DialogObject returnObject) {
    return true;
  }

  @Override
  protected void initialized() {
    // The name is read from the dialog parameters only; unlike other dialogs, there is no
    // request-parameter fallback.
    setTableName((String) getController().getParam("tableName"));
    SqlTable data = (SqlTable) getController().getParam("data");
    // The grid model is built straight from the caller's SqlTable.
    setTableData(new TableData(data));
  }

  private DialogController getController() {
    return (DialogController) controller;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public TableData getTableData() {
    return tableData;
  }

  public void setTableData(TableData tableData) {
    this.tableData = tableData;
  }

}
