package com.zaldator.bean.view;

import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.Map;

/**
 * The controller of a dialog view: it hands the dialog's parameters to the dialog's bean and,
 * when the bean closes the dialog, keeps what it returned on the dialog and asks the client to
 * close the window and answer the view that opened it.
 */
public class DialogController extends ViewController {

    private static final long serialVersionUID = 1L;

    private final CawDialog dialog;

    public DialogController(CawDialog dialog) {
        this.dialog = dialog;
        ViewData viewData = new ViewData();
        Object beId = dialog.getParams().get("beId");
        if (beId instanceof Number) {
            viewData.setBeId(((Number) beId).longValue());
        }
        setVariable(VIEW_DATA_VARIABLE, viewData);
    }

    /** The business entity of the dialog: its "beId" parameter. */
    public long getBeId() {
        ViewData viewData = (ViewData) getVariable(VIEW_DATA_VARIABLE);
        return viewData == null ? 0 : viewData.getBeId();
    }

    public CawDialog getDialog() {
        return dialog;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getParams() {
        return dialog.getParams();
    }

    public Object getParam(String name) {
        return dialog.getParams().get(name);
    }

    /**
     * Closes the dialog with the given status and result, unless the bean or a listener refuses
     * (beforeClose returns false).
     */
    public void closeDialog(DialogObject.DialogStatus status, Object result) {
        DialogObject returnObject = new DialogObject(status, result);
        for (Object participant : getParticipants()) {
            boolean close = true;
            if (participant instanceof ViewBean) {
                close = ((ViewBean) participant).beforeClose(returnObject);
            } else if (participant instanceof DialogViewListener) {
                close = ((DialogViewListener) participant).beforeClose(returnObject);
            }
            if (!close) {
                return;
            }
        }
        dialog.setReturn(returnObject);
        // The client closes the dialog window and then asks the opening view to run the dialog's
        // callback (ViewController.fireDialogCallback with this key).
        FacesAssistant.getCurrentInstance().execute("top.myApp.closeDialog('" + dialog.getKey() + "');");
    }
}
