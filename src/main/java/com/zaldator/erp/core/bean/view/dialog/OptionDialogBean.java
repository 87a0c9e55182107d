/*
 * Shows a dialog with one button per entry of the "button" controller variable and closes with the
 * chosen button's id. initialized sets the title and, when the caller gives a listener class, lets
 * a new instance of it initialise against the same controller. It then fills the btnId, btnMess
 * and btnRend variables per index. actionPerformed maps a button's command back to its stored id
 * and returns it with status OK.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.logging.CawLog;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreOptionDialog")
@ViewScoped
public class OptionDialogBean extends MacViewBean {

  private static final long serialVersionUID = 1L;

  @Override
  public DialogController getController() {
    return (DialogController) this.controller;
  }

  @Override
  protected void initialized() {
    controller.setVariable("title", CawGlobal.getMess("ce01_core.source"));
    Object listenerClass = getController().getParam("listenerClass");
    try {
      // The class needs an accessible no-argument constructor, and its instance is used only if it
      // is a ViewBean; creation failures are logged and the buttons are still set up.
      if (listenerClass != null && listenerClass instanceof Class<?>) {
        Object instance = ((Class<?>) listenerClass).newInstance();
        if (instance instanceof ViewBean) {
          ((ViewBean) instance).controllerInitialized(controller);
        }
      }
    } catch (InstantiationException e) {
      CawLog.logException(e);
    } catch (IllegalAccessException e) {
      CawLog.logException(e);
    }
    setButtonInfo();
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    // For example, command "button2" becomes key "btnId2", whose value was taken from the third
    // entry's first element.
    String key = vae.getActionCommand().replace("button", "btnId");
    String value = controller.getVariable(key).toString();
    getController().closeDialog(DialogObject.DialogStatus.OK, value);
  }

  private void setButtonInfo() {
    // Each entry holds the id to return at index 0 and the message key for its label at index 1.
    List<String[]> buttons = (List<String[]>) controller.getVariable("button");
    int i = 0;
    for (String[] obj : buttons) {
      controller.setVariable("btnId" + i, obj[0]);
      controller.setVariable("btnMess" + i, CawGlobal.getMess(obj[1]));
      controller.setVariable("btnRend" + i, "true");
      i++;
    }
  }

}
