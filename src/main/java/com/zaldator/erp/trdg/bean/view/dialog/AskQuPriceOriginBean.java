/*
 * Asks which unit price origin to use and reports the choice only through the close status: UP
 * closes with YES and CIFUP closes with OK, with no result object. A missing or blank title
 * parameter falls back to the message key ce01_trdg.upOrigin.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgAskQuPriceOrigin")
@ViewScoped
public class AskQuPriceOriginBean extends MacViewBean {
    private static final long serialVersionUID = 1L;

    @Override
    public DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    protected void initialized() {
        Object title = getController().getParam("title");
        if (title == null || StringLib.isEmpty(title.toString())) {
            title = "ce01_trdg.upOrigin";
        }
        controller.setVariable("title", CawGlobal.getMess(title.toString()));
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        // Any other command leaves the dialog open; callers tell the two choices apart by status
        // alone.
        if ("UP".equals(vae.getActionCommand())) {
            getController().closeDialog(DialogObject.DialogStatus.YES, null);
        } else if ("CIFUP".equals(vae.getActionCommand())) {
            getController().closeDialog(DialogObject.DialogStatus.OK, null);
        }
    }
}
