/*
 * Keeps the voucher-generation options of the main record consistent with its posting module.
 * Creation (through the postingModuleName request parameter), reading, refreshing and a change of
 * the module field all lead to reSetVoucherConfig. For the work-done AR and AP modules it fixes
 * genModel and batchOption and locks both inputs. It then chooses which option components are
 * rendered and refreshes the option panel.
 */
package com.zaldator.erp.pjmac.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;

import java.io.Serializable;

import javax.faces.component.UIComponent;

public class PjmAccDFEListener extends MacModuleRecordViewListener implements Serializable {

    private static final long serialVersionUID = 1L;

    public void afterCreated(ModuleAction action) {
        // Acts only when the page was opened with a postingModuleName request parameter; otherwise
        // the new record keeps the defaults it was created with.
        if(FacesUtil.getRequestParamMap().containsKey("postingModuleName")){
            String moduleName = ConvertLib.toString(FacesUtil.getRequestParamMap().get("postingModuleName"));
            if (this.isIn(moduleName, PjmStaticVar.WorkDone.WorkDoneAR.getModuleName(), PjmStaticVar.WorkDone.WorkDoneAP.getModuleName())) {
                reSetVoucherConfig(moduleName);
            }
        }
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);

        // The status defaults to false when the action carries none, so the options are adjusted
        // only after a read reported as successful.
        Boolean status = action.getDataOrDefault(ModuleAction.ActionParam.status, false);
        if(status){

            String moduleName = ConvertLib.toString(this.getMainData().getValueStr(1,"module"));
            if(this.isIn(moduleName, PjmStaticVar.WorkDone.WorkDoneAR.getModuleName(),PjmStaticVar.WorkDone.WorkDoneAP.getModuleName())){
                reSetVoucherConfig(moduleName);
            }

        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);

        String moduleName = ConvertLib.toString(this.getMainData().getValueStr(1,"module"));
        if(this.isIn(moduleName, PjmStaticVar.WorkDone.WorkDoneAR.getModuleName(),PjmStaticVar.WorkDone.WorkDoneAP.getModuleName())){
            reSetVoucherConfig(moduleName);
        }

    }

    public void valueChange(ValueChangeEvent vce) {
        UIComponent component = vce.getComponent();
        String id = component.getId();
        // Unlike read and refresh, there is no module filter here, so switching to any other
        // module reaches the else branch and unlocks the two inputs again.
        if ((this.getMTName() + "_module").equals(id)) {
            String module = this.getMainData().getValueStr(1, "module");
            reSetVoucherConfig(module);
        }
    }

    private void reSetVoucherConfig(String module){
        // A null module leaves fields, read-only states and rendering untouched.
        if (module != null) {
            if (this.isIn(module, PjmStaticVar.WorkDone.WorkDoneAR.getModuleName(), PjmStaticVar.WorkDone.WorkDoneAP.getModuleName())) {
                // Work-done vouchers are always generated per transaction without a generation
                // model, so these values overwrite whatever the user picked.
                this.getMainData().setValue(1, "genModel", "false");
                this.getMainData().setValue(1, "batchOption", "transaction");
                WebUtil.setReadonly(true, this.getMTName() + "_genModel" , this.getMTName() + "_batchOption");
            } else {
                WebUtil.setReadonly(false, this.getMTName() + "_genModel" , this.getMTName() + "_batchOption");
            }

            // For example, genModel false with batchOption "module" shows the batch option and
            // multiOptionGroup and hides indVoucherFormat. With genModel true, the batch option
            // and multiOptionGroup are hidden and indVoucherFormat is shown.
            boolean genModel = this.getMainData().getBoolean(1, "genModel");
            String batchOption = this.getMainData().getValueStr(1, "batchOption");
            WebUtil.setRendered(!genModel, "mainaccdf_batchOption");
            WebUtil.setRendered(batchOption.equals("transaction") || genModel, "mainaccdf_indVoucherFormat");
            WebUtil.setRendered(batchOption.equals("module") && !genModel, "multiOptionGroup");
            // Re-runs the fixed header's template update in the browser when a fixedHeader object
            // exists, because the rendered components above may have changed the layout.
            FacesAssistant.getCurrentInstance().execute("if(fixedHeader) {fixedHeader.prototype.updateTemplate();};");
            WebUtil.update("optionPanel");
        }
    }

}
