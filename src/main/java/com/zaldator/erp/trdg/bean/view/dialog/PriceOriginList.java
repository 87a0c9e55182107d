/*
 * Backs a dialog for editing a price-origin settings table handed in by the caller. Initialization
 * reads that table and a module message key, sets a title from them and attaches a listener that
 * controls editing of two columns using flags in the same row. Confirm closes with OK, returning
 * the table plus a marker that the source is price. Cancel closes without data, and a language
 * change rebuilds the title.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgPriceOriginList")
@ViewScoped
public class PriceOriginList extends ViewBean {

  private static final long serialVersionUID = 2116602550692558479L;
  /**
   * Read by the listener for editability flags and returned under "data" on confirm.
   */
  private SqlTable originSetting;
  private String moduleMess = "";

  /**
   * It is an inner (non-static) class so it can read the enclosing bean's originSetting.
   */
  class ActionListener implements TableActionListener, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean isCellEditable(String tableName, int rowIndex, String colName) {
      if (tableName.equals("originSetting")) {
        // considerGroupCoLevel is editable only where the row's considerGroupCo is true, and
        // considerUnit only where enableConsiderUnit is true; every other column and table is
        // editable.
        if (colName.equals("considerGroupCoLevel")) {
          return originSetting.getBoolean(rowIndex, "considerGroupCo");
        } else if (colName.equals("considerUnit")) {
          return originSetting.getBoolean(rowIndex, "enableConsiderUnit");
        }
      }
      return true;
    }

    @Override
    public void afterAction(TableAction action) {
    }

  }

  public SqlTable getOriginSetting() {
    return originSetting;
  }

  public void setOriginSetting(SqlTable originSetting) {
    this.originSetting = originSetting;
  }

  public String getModuleMess() {
    return moduleMess;
  }

  public void setModuleMess(String moduleMess) {
    this.moduleMess = moduleMess;
  }

  public DialogController getController() {
    return (DialogController) this.controller;
  }

  @Override
  public void initialized() {
    super.initialized();
    originSetting = (SqlTable) getController().getParam("originSetting");
    // toString is called directly, so callers must pass a non-null moduleMess (it may be empty).
    moduleMess = getController().getParam("moduleMess").toString();
    // With an empty moduleMess the title is just the list title; otherwise the translated module
    // is appended in parentheses.
    this.controller.setVariable("title",
        CawGlobal.getMess("ce01_trdg.priceOriginList")
            + (moduleMess.isEmpty() ? "" : " (" + CawGlobal.getMess(moduleMess) + ")"));
    EditTableModel model = getTableModel("originSetting");
    model.addListener(new ActionListener());
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String actionCommand = vae.getActionCommand();
    if ("confirm".equals(actionCommand)) {
      Map<String, Object> obj = new HashMap<String, Object>();
      obj.put("data", originSetting);
      HashMap<String, String> var = new HashMap<String, String>();
      var.put("source", "price");
      // The var map tells the receiver that the returned data came from the price source.
      obj.put("var", var);
      ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);
    } else if ("cancel".equals(actionCommand)) {
      ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
    } else if ("langChanged".equals(actionCommand)) {
      // Repeats the title construction so the title follows the newly chosen language.
      this.controller.setVariable("title",
          CawGlobal.getMess("ce01_trdg.priceOriginList")
              + (moduleMess.isEmpty() ? "" : " (" + CawGlobal.getMess(moduleMess) + ")"));
    }
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
  }

}
