/*
 * Adds project-accounting checks to finance views. Before data loads, it initializes finance
 * settings of the main record. When an extended-journal or posting module creates a record, it
 * checks analysis-code setup and sets the viewStatus variable, with a linked warning if setup is
 * missing. In extended-journal modules, validating the code field rejects a code already used
 * elsewhere and names the conflicting module.
 */
package com.zaldator.erp.pjmac.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.util.FinanceWebUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.pjmac.share.lib.PjmAcEJBLib;
import com.zaldator.erp.pjmac.web.PjmAcWebUtil;
import com.zaldator.erp.sho.bean.view.listener.BaseListener;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.util.MessageUtil;

import javax.faces.component.UIComponent;

public class ProjectAcBaseListener extends BaseListener {

    @Override
    public void prepareForData(ModuleAction action) {
        // Initializes the finance settings of the main data for the current business entity and
        // module, without calling the superclass version.
        FinanceWebUtil.initFinanceModule(controller.getBeId(), controller.getModule(), getMainData());
    }

    @Override
    public void afterCreated(ModuleAction action) {
        // The setup check applies only to extended-journal or posting modules; other modules never
        // have viewStatus set here.
        if (FinanceUtil.isExtJlModule(controller.getBeId(), this.getModule()) || FinanceUtil.checkPostingModule(controller.getBeId(), this.getModule())) {
            if (!PjmAcWebUtil.checkAISteup(controller.getBeId())) {
                // viewStatus is true exactly when analysis-code setup is incomplete, and false
                // after a successful check.
                controller.setVariable("viewStatus", true);
                // The %module% placeholder is replaced with a clickable link that opens the
                // aiCodeSetup frame, labelled with the localized setup name in brackets.
                String message = CawGlobal.getMess("ce01_pjmac.aIconfNotSet").replace("%module%",
                        "<a onclick=\"top.myApp.openFrame('" + "aiCodeSetup" + "')\">" + "[" + CawGlobal.getMess("ce01_ac.aiCodeSetup") + "]" + "</a>");

                MessageUtil.postHtmlMessage(message, false, true);
            } else {
                controller.setVariable("viewStatus", false);
            }
        }
        super.afterCreated(action);
    }


    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        String id = component.getId();
        if (FinanceUtil.isExtJlModule(controller.getBeId(), this.getModule())) {
            if ((this.getMainTableName() + "_code").equals(id)) {
                SqlTable main = this.getEntity().getMainData();
                // checkCodeUsed returns the module already using this code, with the current
                // record excluded by its id, in the accDFE context; an empty result means the code
                // is free.
                String module = PjmAcEJBLib.getProjectAcBaseEJB().checkCodeUsed(main.getLong(1, "beId"), (String) value, this.getModule(), main.getLong(1, "id"), "accDFE");
                if (!StringLib.isEmpty(module)) {
                    String retMessage = CawGlobal.getMess("ce01_ac.duplicatedAccCode");
                    String dupModuleMess = "";
                    Module dupModule = CawGlobal.getModule(module);
                    if (dupModule != null) {
                        dupModuleMess = dupModule.getMess();
                    }
                    // Only the first %moduleName% placeholder is replaced, with the localized
                    // label of the conflicting module.
                    retMessage = retMessage.replaceFirst("%moduleName%", CawGlobal.getMess(dupModuleMess));

                    if (!"".equals(retMessage)) {
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR, retMessage, false, true);
                        // Rejecting here skips the superclass validation for this value.
                        return false;
                    }
                }
            }
        }
        return super.validateValue(ve);
    }
}
