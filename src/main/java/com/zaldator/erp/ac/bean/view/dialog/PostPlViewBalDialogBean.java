/*
 * Shows a balance table passed in by the opener, with an amount label built from the netamt
 * message and the opener's repSym parameter. controllerInitialized captures the controller that
 * actionPerformed later uses; validation always passes, and closing returns OK with no result.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "postPlViewBal")
@ViewScoped
public class PostPlViewBalDialogBean implements DialogViewListener {

    DialogController controller;
    SqlTable balTable;

    @Override
    public void controllerInitialized(ViewController control) {
        this.controller = (DialogController) control;
        // The label is the netamt message text with repSym appended after it.
        controller.setVariable("amtLabel", CawGlobal.getMess("ce01_core.netamt") + ConvertLib.toString(controller.getParam("repSym")));
        balTable = (SqlTable) controller.getParam("balTable");
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent ve) {

    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();
        if ("quit".equals(command)) {
            // Quit closes with OK and no result map.
            controller.closeDialog(DialogObject.DialogStatus.OK, null);

        } else if ("langChanged".equals(command)) {
            // The label is rebuilt on langChanged so the message text is fetched again; repSym is
            // read unchanged from the params.
            controller.setVariable("amtLabel", CawGlobal.getMess("ce01_core.netamt") + ConvertLib.toString(controller.getParam("repSym")));
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {

    }

    @Override
    public boolean beforeClose(DialogObject returnObject) {
        return true;
    }

    @Override
    public void lookupParameter(LookupDecorateEvent ve) {
        
    }

    /**
     * The table comes from the balTable parameter at init, and setBalTable can replace it
     * afterwards.
     */
    public SqlTable getBalTable() {
        return balTable;
    }

    public void setBalTable(SqlTable balTable) {
        this.balTable = balTable;
    }
}
