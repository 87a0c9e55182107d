/*
 * Shows a short notice dialog built from the slmId and amt parameters: a completed text for a
 * positive amount and a refund text otherwise. At start it runs the client script
 * showCloseTime(3). Both autoDestroy and cancel close the dialog with status YES.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ViewScoped
@ManagedBean(name = "coreShowOnlineNotice")
public class ShowOnlineNoticeDialogBean extends MacViewBean {

  private static final long serialVersionUID = 1L;

  /**
   * Both stay 0 when the parameters are missing or not numeric, as read by ConvertLib.
   */
  long slmId = 0;
  double amt = 0;

  @Override
  public DialogController getController() {
    return (DialogController) this.controller;
  }

  @Override
  protected void initialized() {
    super.initialized();
    slmId = ConvertLib.toLong(getController().getParam("slmId"));
    amt = ConvertLib.toDouble(getController().getParam("amt"));
    FacesAssistant.getCurrentInstance().execute("showCloseTime(3)");
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String command = vae.getActionCommand();
    if ("autoDestroy".equals(command)) {
      getController().closeDialog(DialogObject.DialogStatus.YES, null);
    } else if ("cancel".equals(command)) {
      getController().closeDialog(DialogObject.DialogStatus.YES, null);
    }
  }

  public String getShowInfo() {
    String info = "";
    // An amount of 0 counts as a refund, the same as a negative amount.
    if (amt > 0) {
      info = CawGlobal.getMess("ce01_core.onlineNoticeCompleted");
    } else {
      info = CawGlobal.getMess("ce01_core.onlineNoticeRefund");
    }
    return info;
  }

  public String getShowMessage() {
    String message = "";
    // The absolute value is shown, so a refund of -25 is displayed as 25.
    String slmAmt = ConvertLib.toString(MathLib.abs(amt));
    String slmDesc = "";
    // With slmId 0 no lookup is made and the description stays empty.
    if (slmId != 0)
      slmDesc = StLookupLib.getDto("coreSlmDesc", slmId).getDesc();

    if (amt > 0) {
      // The message text holds the placeholders "1%" and "2%", which are replaced by the amount
      // and the description.
      message = CawGlobal.getMess("ce01_core.onlineNoticeMessage").replace("1%", slmAmt).replace("2%", slmDesc);
    } else {
      message = CawGlobal.getMess("ce01_core.onlineNoticeRetMessage").replace("1%", slmAmt).replace("2%", slmDesc);
    }
    return message;
  }

}
