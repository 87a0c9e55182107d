/*
 * Keeps a defect record's "others" text field editable only while defectClass is "others". A new
 * record starts with the field locked, a successful read sets the lock from the stored class, and
 * a class change toggles it.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgDefect")
@ViewScoped
public class DefectBean extends MacModuleBean {

	private static final long serialVersionUID = 1L;

	@Override
	public void initialized() {
		super.initialized();
	}

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
		WebUtil.setReadonly(true, getMTName() + "_others");
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);

		boolean status = action.getDataOrDefault(ModuleAction.ActionParam.status, false);

		if (status) {
			prepareData(action);

			// The lock is derived from the stored class, so a loaded record whose class is
			// "others" gets an editable field.
			if ("others".equals(getMainData().getValueStr(1, "defectClass"))) {
				WebUtil.setReadonly(false, getMTName() + "_others");
			} else {
				WebUtil.setReadonly(true, getMTName() + "_others");
			}
		}

	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	private void prepareData(ModuleAction action) {
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);

		UIComponent component = vce.getComponent();
		if ((getMTName() + "_defectClass").equals(component.getId())) {
			if ("others".equals(vce.getNewValue())) {
				WebUtil.setReadonly(false, getMTName() + "_others");
			} else {
				// The text is blanked before locking, so the locked field never keeps text typed
				// under an earlier "others" choice.
				getMainData().setValue(1, "others", "");
				WebUtil.setReadonly(true, getMTName() + "_others");
			}
			
			// The component is re-rendered so the client shows both the new read-only state and
			// any cleared value.
			WebUtil.update(getMTName() + "_others");
		} 
	}
}
