/*
 * Shows the text the dialog was opened with and closes it on OK. Both methods cast the inherited
 * controller to DialogController, so this bean only works inside a dialog opened through one.
 */
package com.zaldator.bean.view.message;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.web.config.DialogObject;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * The message dialog (/view/dialog/message.faces, CawDialog.DialogType.message): the dialog's "message"
 * and an OK button that closes it.
 */
@ManagedBean(name = "cawMessageDialog")
@ViewScoped
public class MessageDialogBean extends ViewBean {

    private static final long serialVersionUID = 1L;

    public String getMessage() {
        // The "message" parameter is turned into text through ConvertLib before the page shows it.
        return ConvertLib.toString(((DialogController) controller).getParam("message"));
    }

    /**
     * Closes with status OK and passes null as the result value.
     */
    public void ok() {
        ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, null);
    }
}
