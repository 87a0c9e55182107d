/*
 * Backs the customer portal module view, marking the portal as type "cus" under the application
 * name "ce01_cusrnp" and otherwise relying on the rnbase portal base class. The only added
 * behaviour is on the "activatePortalAction" command. It runs a unique-identity check on the
 * current record first, and it stops the activation when that check returns any messages. Every
 * other override hands straight to the base class.
 */
package com.zaldator.erp.cusrnp.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.cusrnp.share.util.CusrnPortalUtil;
import com.zaldator.rnbase.bean.view.RnbasePortalBean;
import com.zaldator.web.ActionMessage;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "cusrnPortalBean")
@ViewScoped
public class CusrnPortalBean extends RnbasePortalBean implements Serializable {
  private static final long serialVersionUID = 2562642923804563866L;
  private static final String appName = "ce01_cusrnp";

  @Override
  protected void initialized() {
    // Portal type and app name are assigned ahead of super.initialized(), so they are already in
    // place for whatever the base initialization does with them.
    setPortalType("cus");
    setAppName(appName);
    super.initialized();
  }

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    return super.validateValue(ve);
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String actionCommand = vae.getActionCommand();
    if ("activatePortalAction".equals(actionCommand)) {
      // The record id is read from row 1 of the entity's main data.
      List<CheckMsg> checkMsgs = CusrnPortalUtil
          .checkUniqueIdentity(getEntity().getMainData().getLong(1, "id"));
      // A null or empty list means no conflicts, so control falls through to the base action
      // handling.
      if (checkMsgs != null && checkMsgs.size() > 0) {
        for (CheckMsg msg : checkMsgs) {
          ActionMessage actionMsg = MessageUtil.createMessage(msg);
          // Auto-close is turned off so each conflict message stays on screen until the user
          // dismisses it.
          actionMsg.setAutoClose(false);
          MessageUtil.postMessage(actionMsg);
        }
        // Returning here skips super.actionPerformed, so the activation itself never runs while
        // conflicts exist.
        return;
      }
    }
    super.actionPerformed(vae);
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
  }

  @Override
  public void footerDefault(String tableName, int rowIndex) {
    super.footerDefault(tableName, rowIndex);
  }
}
