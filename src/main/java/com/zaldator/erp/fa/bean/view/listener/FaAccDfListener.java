/*
 * Adjusts the voucher options on row 1 of the main data when its module is faFixedAsset or
 * faDisposal. For those modules it forces genModel to false and batchOption to transaction and
 * makes both fields read-only. It then shows or hides the batch option, the individual voucher
 * format and the multi-option group from the current values. The check runs after a record is
 * created, after a successful read, after a refresh and when the module field changes, and every
 * path ends in reSetVoucherConfig.
 */
package com.zaldator.erp.fa.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;

import java.io.Serializable;

import javax.faces.component.UIComponent;

public class FaAccDfListener extends MacModuleRecordViewListener implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Acts only when the request carries postingModuleName and that name is one of the two
	 * fixed-asset modules; in every other case the new record is not touched.
	 */
	public void afterCreated(ModuleAction action) {
		// request param
		if(FacesUtil.getRequestParamMap().containsKey("postingModuleName")) {
			String moduleName = ConvertLib.toString(FacesUtil.getRequestParamMap().get("postingModuleName"));

			if(isIn(moduleName, new String[]{"faFixedAsset", "faDisposal"})) {
				reSetVoucherConfig(moduleName);
			}
		}
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);

		// A read adjusts the options only when its status parameter is true, and a missing status
		// counts as false.
		if(action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			String moduleName = ConvertLib.toString(getMainData().getValueStr(1, "module"));

			if(isIn(moduleName, new String[]{"faFixedAsset", "faDisposal"})) {
				reSetVoucherConfig(moduleName);
			}
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);

		// A refresh always rechecks the module, with no status test.
		String moduleName = ConvertLib.toString(getMainData().getValueStr(1, "module"));

		if(isIn(moduleName, new String[]{"faFixedAsset", "faDisposal"})) {
			reSetVoucherConfig(moduleName);
		}
	}

	public void valueChange(ValueChangeEvent vce) {
		// value change component
		UIComponent component = vce.getComponent();
		String id = component.getId();

		// The component id is the main table name followed by _module. Unlike the lifecycle hooks,
		// this path passes every module to reSetVoucherConfig, so the panel visibility is
		// recomputed even when no values are forced.
		if ( (getMTName()+"_module").equals(id) ) {
			String moduleName = getMainData().getValueStr(1, "module");

			reSetVoucherConfig(moduleName);
		}
	}
	
	/**
	 * A null module name does nothing. For the two fixed-asset modules the values are forced
	 * before being read back, so faDisposal always ends with the batch option shown, the
	 * individual voucher format shown and the multi-option group hidden.
	 */
	private void reSetVoucherConfig(String moduleName) {
		if(moduleName != null) {
			if(isIn(moduleName, new String[]{"faFixedAsset", "faDisposal"})) {
				getMainData().setValue(1, "genModel", "false");
				getMainData().setValue(1, "batchOption", "transaction");
				
				WebUtil.setReadonly(true, new String[]{getMTName()+"_genModel", getMTName()+"_batchOption"});
			}
			
			boolean genModel = getMainData().getBoolean(1, "genModel");
			String batchOption = getMainData().getValueStr(1, "batchOption");
			
			WebUtil.setRendered(!genModel, new String[]{"mainaccdf_batchOption"});
			
			// When genModel is true the voucher format shows whatever batchOption is; when it is
			// false the format shows only for transaction. The multi-option group shows only for
			// module batching without genModel.
			WebUtil.setRendered(batchOption.equals("transaction") || genModel, new String[]{"mainaccdf_indVoucherFormat"});
			WebUtil.setRendered(batchOption.equals("module") && !genModel, new String[]{"multiOptionGroup"});
			// This client-side script refreshes the fixed header template, if one exists, because
			// the set of visible sections has just changed.
			FacesAssistant.getCurrentInstance().execute("if(fixedHeader) {fixedHeader.prototype.updateTemplate();};");
			
			// Redrawing optionPanel sends the rendered and read-only changes to the page.
			WebUtil.update(new String[]{"optionPanel"});
		}
	}
}
