/*
 * Acts as a dialog listener that asks whether to insert before or after an item named by the
 * "mess" parameter. A before or after choice closes with status OK and a JSON object whose
 * "action" is "before" or "after". Cancel closes with status CANCEL and no result. The other
 * listener hooks do nothing: validateValue accepts every value and beforeClose never blocks
 * closing.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "corePriorityInsert")
@ViewScoped
public class PriorityInsertBean implements DialogViewListener, Serializable {

  private static final long serialVersionUID = 5072018258585140349L;
  /**
   * Set in controllerInitialized; actionPerformed relies on it, so initialisation must come first.
   */
  DialogController controller;

  @Override
  public void controllerInitialized(ViewController control) {
    this.controller = (DialogController) control;
    String mess = CawGlobal.getMess(ConvertLib.toString(controller.getParam("mess")));
    // The "mess" parameter is a message key; its text replaces the %xxxx% placeholder in the info
    // message shown to the user.
    controller.setVariable("message", CawGlobal.getMess("ce01_core.priorityInsertInfo").replace("%xxxx%", mess));
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String actionCommand = vae.getActionCommand();
    // Any other command is ignored and no close call is made.
    if ("priorityInsertBefore".equals(actionCommand)) {
      JSONObject object = new JSONObject();
      object.put("action", "before");
      controller.closeDialog(DialogObject.DialogStatus.OK, object);
    } else if ("priorityInsertAfter".equals(actionCommand)) {
      JSONObject object = new JSONObject();
      object.put("action", "after");
      controller.closeDialog(DialogObject.DialogStatus.OK, object);
    } else if ("cancel".equals(actionCommand)) {
      controller.closeDialog(DialogObject.DialogStatus.CANCEL, null);
    }
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {

  }

  /**
   * Every value passes validation.
   */
  @Override
  public boolean validateValue(ValidateEvent ve) {
    return true;
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {

  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {

  }

  /**
   * Returning true lets the dialog close in every case.
   */
  @Override
  public boolean beforeClose(DialogObject returnObject) {
    return true;
  }

}
