/*
 * Defines a view-scoped module bean whose lifecycle, validation, action and value-change overrides
 * each call the superclass method and add nothing else, so all behaviour comes from MacModuleBean.
 */
package com.zaldator.erp.crm.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Registered as "crmProgress", so pages bind to that name and get one instance per view.
 */
@ManagedBean(name = "crmProgress")
@ViewScoped
public class ProgressBean extends MacModuleBean{
	private static final long serialVersionUID = 1L;
	
	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
	}
	
	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
	}
	
	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
	}
	
	@Override
	public void beforeSave(ModuleAction action) {
		super.beforeSave(action);
	}
	
	@Override
	public boolean validateValue(ValidateEvent ve) {
		return super.validateValue(ve);
	}
	
	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
	}
	
	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		
		if("crmprogress_nCode".equals("")) {
			
		}
	}
}
