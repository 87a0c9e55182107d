/*
 * Runs a dialog that asks how to load data: whether to load outstanding quantities, discounts and
 * remarks, each with an on/off option and a type choice. Initialization sets defaults and copies
 * every dialog parameter into a view variable. Confirm collects the choices, plus each extra
 * parameter, into a map returned with OK status. valueChange makes each type field read-only while
 * its option is unchecked.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgAskLoadingOption")
@ViewScoped
public class AskLoadingOptionBean extends MacViewBean {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds the names of parameters other than the three load flags; confirm sends each back with
	 * its current variable value.
	 */
	List<String> additionParam = new ArrayList<>();

	@Override
	public DialogController getController() {
		return (DialogController) controller;
	}

	@Override
	protected void initialized() {
		controller.setVariable("title",
				CawGlobal.getMess("ce01_core.loadingOption"));
		// These defaults are set before the parameters are copied, so a parameter of the same
		// name, such as proOption, replaces them.
		controller.setVariable("outQtyOption", 1);
		controller.setVariable("proOption", true);
		controller.setVariable("discOption", true);
		controller.setVariable("remarksOption", true);
		controller.setVariable("discType", 1);
		controller.setVariable("remType", 1);

		// The three load flags are converted to boolean. Any other parameter is recorded and
		// copied keeping its Boolean, String, Long, Double or Integer type. A value of another
		// type is still recorded but sets no variable, so confirm reads back whatever that
		// variable already holds.
		for (String param : getController().getParams().keySet()) {
			if(param.equals("loadOutstanding")) {
				controller.setVariable("loadOutstanding", ConvertLib.toBoolean(getController().getParam("loadOutstanding")));
			}else if(param.equals("loadDisc")) {
				controller.setVariable("loadDisc", ConvertLib.toBoolean(getController().getParam("loadDisc")));
			}else if(param.equals("loadRemarks")) {
				controller.setVariable("loadRemarks", ConvertLib.toBoolean(getController().getParam("loadRemarks")));
			}else {
				additionParam.add(param);
				Object value =getController().getParam(param);
				if(value instanceof Boolean) {
					controller.setVariable(param, ConvertLib.toBoolean(getController().getParam(param)));
				}else if(value instanceof String) {
					controller.setVariable(param, ConvertLib.toString(getController().getParam(param)));
				}else if(value instanceof Long) {
					controller.setVariable(param, ConvertLib.toLong(getController().getParam(param)));
				}else if(value instanceof Double) {
					controller.setVariable(param, ConvertLib.toDouble(getController().getParam(param)));
				}else if(value instanceof Integer) {
					controller.setVariable(param, ConvertLib.toInteger(getController().getParam(param)));
				}
			}
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		String actionCommand = vae.getActionCommand();
		if ("confirm".equals(actionCommand)) {
			Map<String, Object> obj = new HashMap<>();
			for (String param : additionParam) {
				obj.put(param, getController().getVariable(param));
			}
			// When a group's load flag is off, its option and type are forced to fixed values
			// (outstanding: true and 0; discount and remarks: false and 0). These puts follow the
			// extra-parameter loop, so they override an extra parameter with the same name.
			if(ConvertLib.toBoolean(getController().getVariable("loadOutstanding"))) {
				obj.put("proOption", getController().getVariable("proOption"));
				obj.put("outQtyOption", getController().getVariable("outQtyOption"));
			}else {
				obj.put("proOption", true);
				obj.put("outQtyOption",  0);
			}
			
			if(ConvertLib.toBoolean(getController().getVariable("loadDisc"))) {
				obj.put("discOption", getController().getVariable("discOption"));
				obj.put("discType", getController().getVariable("discType"));
			}else {
				obj.put("discOption", false);
				obj.put("discType",  0);
			}
			
			if(ConvertLib.toBoolean(getController().getVariable("loadRemarks"))) {
				obj.put("remarksOption", getController().getVariable("remarksOption"));
				obj.put("remType", getController().getVariable("remType"));
			}else {
				obj.put("remarksOption", false);
				obj.put("remType", 0);
			}
			
			((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);
			return;
		}
		// Any other command leaves the dialog open.
		if ("cancel".equals(actionCommand)) {
			((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
			return;
		}
	}
	
	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		// Unchecking an option makes its type field read-only and checking it makes it editable
		// again, and only that field is re-rendered. For example, a new value of false for
		// discOption locks discType.
		if(component.getId().equals("proOption")) {
			WebUtil.setReadonly(!ConvertLib.toBoolean(vce.getNewValue()), new String[]{"outQtyOption"});
			WebUtil.update(new String[]{"outQtyOption"});
		}else if(component.getId().equals("discOption")) {
			WebUtil.setReadonly(!ConvertLib.toBoolean(vce.getNewValue()), new String[]{"discType"});
			WebUtil.update(new String[]{"discType"});
		}else if(component.getId().equals("remarksOption")) {
			WebUtil.setReadonly(!ConvertLib.toBoolean(vce.getNewValue()), new String[]{"remType"});
			WebUtil.update(new String[]{"remType"});
		}
	}
}
