/*
 * View-scoped dialog bean that lets the user choose a quantity to split off from a given quantity.
 * initialized reads beId, moduleName and qty from the controller's parameters. validateValue keeps
 * splitQty below qty, and actionPerformed closes the dialog with splitQty on confirm or null on
 * cancel.
 */
package com.zaldator.erp.prq.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "prqSplitDialog")
@ViewScoped
public class SplitDialogBean extends ViewBean {

  private static final long serialVersionUID = 8591195016686854453L;
  long beId;
  String moduleName;
  double qty;
  double splitQty;




  public double getQty() {
    return qty;
  }

  public void setQty(double qty) {
    this.qty = qty;
  }

  public double getSplitQty() {
    return splitQty;
  }

  public void setSplitQty(double splitQty) {
    this.splitQty = splitQty;
  }

  public DialogController getController() {
    return (DialogController) controller;
  }

  @Override
  protected void initialized() {
    // qty read here is the upper bound used by validateValue, and beId and moduleName feed
    // getQtyDecimal.
    beId = ConvertLib.toLong(getController().getParam("beId"));
    moduleName = ConvertLib.toString(getController().getParam("moduleName"));
    qty = ConvertLib.toDouble(getController().getParam("qty"));
  }
  public boolean validateValue(ValidateEvent ve) {
    UIComponent component = ve.getComponent();
    String id = component.getId();

    if ("splitQty".equals(id)) {
      double value = ConvertLib.toDouble(ve.getNewValue());
      // The allowed range is 0 inclusive to qty exclusive. With qty 10, both 0 and 9.5 pass but 10
      // fails, so a split can never take the whole quantity.
      if (value < 0 || value >= qty) {
        return false;
      }
    }

    // Components other than splitQty are accepted without any check.
    return true;
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String actionCommand = vae.getActionCommand();

    if("confirm".equals(actionCommand)) {
      double splitQty = ConvertLib.toDouble(getSplitQty());
      ((DialogController) controller)
      .closeDialog(DialogObject.DialogStatus.OK, splitQty );
      return;
    }
    if("cancel".equals(actionCommand)) {
      ((DialogController) controller)
      .closeDialog(DialogObject.DialogStatus.CANCEL, null );
      return;
    }
  }
  /**
   * The number of quantity decimals depends on the beId and moduleName captured in initialized.
   */
  public int getQtyDecimal() {
    return TradeUtil.getQtyDecimal(beId, moduleName);
  }
}
