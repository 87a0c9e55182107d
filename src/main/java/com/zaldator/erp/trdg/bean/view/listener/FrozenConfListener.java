/*
 * A module view listener that adjusts the "columnList" lookup of the frozenConf component. It
 * switches the lookup to trdg_columnList and passes the module name and beId taken from the
 * controller variables curModuleName and curBeId. It hides the expDate column unless that beId
 * uses lot numbers or the module is vqu or qu. The other hooks do nothing, and
 * controllerInitialized must run first to supply the controller.
 */
package com.zaldator.erp.trdg.bean.view.listener;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;

public class FrozenConfListener implements ModuleViewListener {

    ModuleController controller;

    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    public void valueChange(ValueChangeEvent vce) {}

    public void actionPerformed(ViewActionEvent vae) {}

    public void lookupParameter(LookupDecorateEvent event) {
        StParameter param = (StParameter) event.getSource();
       if(event.getComponentId().equals("frozenConf") && param.getStSearch().equals("columnList")) {
		   param.setStSearch("trdg_columnList");
		   // Read from controller variables rather than from the controller's own beId and module.
		   Long beId = ConvertLib.toLong(this.controller.getVariable("curBeId"));
           String module = ConvertLib.toString(this.controller.getVariable("curModuleName"));
		   param.addParam("moduleName", module);
		   param.addParam("beId", beId);
		   // Returning here leaves expDate among the listed columns.
		   if(TradeUtil.getUseLotno(beId) ||MacUtil.isIn(module,"vqu", "qu" )){
             return;
           }else{
               // Appends columnName not in ('expDate') to the lookup conditions.
               param.getAppendConds().add(
						ErpQueryUtil.simpleCond("columnName", " not in ", "'expDate'"));
           }
	   }
    }

    public void dialogCallback(ViewActionEvent vae) {
    }

    public void controllerInitialized(ViewController rootController) {
        this.controller = (ModuleController) rootController;
    }
}
