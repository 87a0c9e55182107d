/*
 * Dialog that asks for a void date. It proposes a default based on the transaction date ("tDate")
 * and the initial date ("iniDate") passed by the opener, and keeps it in the controller variable
 * "voidDate". On "ok" it refuses a void date earlier than either non-empty date: it posts an error
 * and leaves the dialog open. Otherwise it closes the dialog with the date. "cancel" closes it
 * with no result.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.Date;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acAskVoidDate")
@ViewScoped
public class AcAskVoidDateBean extends ViewBean implements DialogViewListener {

    private static final long serialVersionUID = 1L;

    @Override
    public void initialized() {
        super.initialized();
        Date voidDate = DateLib.getCurDate();
        // Without a "tDate" parameter the default is simply the current date.
        if (getController().getParam("tDate") != null) {
            Date tDate = (Date) getController().getParam("tDate");
            Date iniDate = (Date) getController().getParam("iniDate");

            // Null dates become the empty time, so isEmptyDate and after can compare them without
            // null checks.
            if(tDate == null){
                tDate = DateLib.getEmptyTime();
            }
            if(iniDate == null){
                iniDate = DateLib.getEmptyTime();
            }


            // Picks the later of the two dates. If tDate is after iniDate, tDate wins; on a tie or
            // an earlier tDate, iniDate is used. The current date is used only when both are
            // empty.
            if (DateLib.isEmptyDate(tDate) && DateLib.isEmptyDate(iniDate)) {
                voidDate = DateLib.getCurDate();
            } else if (tDate.after(iniDate)) {
                voidDate = tDate;
            } else {
                voidDate = iniDate;
            }

            Date curDate = DateLib.getCurDate();
            // Never proposes a date in the past. If both dates are before today, the current date
            // replaces the later of them.
            if (curDate.after(voidDate)) {
                voidDate = curDate;
            }
        }
        controller.setVariable("voidDate", voidDate);
    }


    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);

        String actionCommand = vae.getActionCommand();

        if ("ok".equals(actionCommand)) {

            // Reads the variable rather than recomputing it, so any date the user entered in the
            // dialog is the one checked.
            Date voidDate = (Date) controller.getVariable("voidDate");
            if (getController().getParam("tDate") != null) {
                Date tranTDate = (Date) getController().getParam("tDate");
                // An empty transaction date places no limit on the void date.
                if (DateLib.isEmptyDate(tranTDate)) {
                    // pass
                } else if (tranTDate.after(voidDate)) {
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.voidDateLaterThanTranDate") + "(" + DateLib.dateToString(tranTDate) + ")");
                    // Returning without closeDialog keeps the dialog open so the user can pick
                    // another date.
                    return;
                }

                Date tranIniDate = (Date) getController().getParam("iniDate");
                // The initial date is checked only after the transaction date passes, so at most
                // one error is posted.
                if (DateLib.isEmptyDate(tranIniDate)) {
                    // pass
                } else if (tranIniDate.after(voidDate)) {
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.voidDateLaterThanIniDate") + "(" + DateLib.dateToString(tranIniDate) + ")");
                    return;
                }

            }

            getController().closeDialog(DialogObject.DialogStatus.OK, voidDate);
            return;
        }

        if ("cancel".equals(actionCommand)) {
            getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
            return;
        }
    }

    @Override
    public boolean beforeClose(DialogObject returnObject) {
        return true;
    }

    private DialogController getController() {
        return (DialogController) controller;
    }
}
