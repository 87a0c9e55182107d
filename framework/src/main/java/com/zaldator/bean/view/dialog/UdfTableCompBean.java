package com.zaldator.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.localinterface.ImageLocal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.logging.CawLog;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.servlet.http.Part;

/**
 * A grid cell's photo (udfType cawPhoto, /view/dialog/edittable/udfTableComp.xhtml): the cell's image ("keyCode")
 * and a file to upload in its place; OK keeps the uploaded image (ImageEJB) and answers its code under
 * "keyValue", or the cell's own code when no file was chosen.
 */
@ManagedBean(name = "cawUdfTableComp")
@ViewScoped
public class UdfTableCompBean extends ViewBean {

    private static final long serialVersionUID = 1L;

    private transient Part file;

    private DialogController getController() {
        return (DialogController) controller;
    }

    public String getKeyCode() {
        return ConvertLib.toString(getController().getParam("keyCode"));
    }

    public Part getFile() {
        return file;
    }

    public void setFile(Part file) {
        this.file = file;
    }

    public void ok() {
        String code = getKeyCode();
        if (file != null && file.getSize() > 0) {
            try (InputStream input = file.getInputStream()) {
                code = JNDILocator.getInstance().lookupEJB("ImageEJB", ImageLocal.class)
                        .uploadImage(file.getSubmittedFileName(), input);
            } catch (Exception e) {
                CawLog.error(e);
                WebUtil.showMessage(e.getMessage());
                return;
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("keyValue", code);
        getController().closeDialog(DialogObject.DialogStatus.OK, result);
    }

    public void cancel() {
        getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
    }
}
