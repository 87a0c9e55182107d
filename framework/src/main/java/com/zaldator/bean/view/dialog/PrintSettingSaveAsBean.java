package com.zaldator.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.web.config.DialogObject;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Save as of a print setting (/view/dialog/printSettingSaveAs.faces): the code of the new setting, which OK
 * answers (a String) to the report screen that keeps the setting under it.
 */
@ManagedBean(name = "cawPrintSettingSaveAs")
@ViewScoped
public class PrintSettingSaveAsBean extends ViewBean {

    private static final long serialVersionUID = 1L;

    private String code = "";

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code == null ? "" : code.trim();
    }

    public void ok() {
        ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, code);
    }

    public void cancel() {
        ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
    }
}
