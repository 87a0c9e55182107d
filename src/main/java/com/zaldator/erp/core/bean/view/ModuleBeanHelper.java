/*
 * Gives a module screen's controller one object that serves both generic bean services and
 * module-specific ones. Each method other than getController hands its arguments unchanged to a
 * MacModuleBeanDelegate and returns that delegate's result, so what happens on null or unknown
 * keys is decided by the delegate. The constructor stores the controller, then builds and
 * initialises a MacBeanDelegate at once. The module delegate is only created on the first module
 * call and is then kept for the life of this helper.
 */
package com.zaldator.erp.core.bean.view;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.web.component.edittable.EditTableModel;

import java.io.Serializable;
import java.util.Map;

import javax.faces.component.UIComponent;

public class ModuleBeanHelper implements IMacBeanHelper, IMacModuleBeanHelper, Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Set once in the constructor and never reassigned here; getController returns this same
	 * reference.
	 */
	protected ModuleController controller;
	
	protected MacBeanDelegate beanDelegate;
	/**
	 * Stays null until the first getModuleDelegate call, so read it only through that method.
	 */
	protected MacModuleBeanDelegate moduleBeanDelegate;
	
	public ModuleBeanHelper(ModuleController controller) {
		this.controller = controller;
		// Created eagerly with this helper as its owner, and init() runs before the constructor
		// returns.
		beanDelegate = new MacBeanDelegate(this);
		beanDelegate.init();
	}
	
	/**
	 * Builds the module delegate on first use and returns the same instance on every later call,
	 * so any state that delegate keeps lasts as long as this helper.
	 */
	public MacModuleBeanDelegate getModuleDelegate() {
		if(moduleBeanDelegate == null) {
			moduleBeanDelegate = new MacModuleBeanDelegate(this);
		}
		return moduleBeanDelegate;
	}

	public ModuleController getController() {
		return controller;
	}
	
	public SqlTable getMainData() {
		return getModuleDelegate().getMainData();
	}
	
	public SqlEntity getEntity() {
		return getModuleDelegate().getEntity();
	}
	
	public StLookupDto getLookupDto(UIComponent cmp, Object key) {
		return getModuleDelegate().getLookupDto(cmp, key);
	}
	
	@Override
	public boolean containsDtoKey(String key, Long lookupCode) {
		return getModuleDelegate().containsDtoKey(key, lookupCode);
	}

	public StLookupDto getLookupDto(String key, Long lookupCode) {
		return getModuleDelegate().getLookupDto(key, lookupCode);
	}

	public void setLookupShow(String key, StLookupDto dto) {
		getModuleDelegate().setLookupShow(key, dto);
	}
	
	/**
	 * The overloads that take a row index add, in turn, a data field and then tip fields; when an
	 * argument is omitted, the delegate decides what is used in its place.
	 */
	public void setLookupShow(boolean isFooter, String key, SqlTable dataTable, int dataIndex) {
		getModuleDelegate().setLookupShow(isFooter, key, dataTable, dataIndex);
	}
	
	public void setLookupShow(boolean isFooter, String key, SqlTable dataTable, int dataIndex, String dataField) {
		getModuleDelegate().setLookupShow(isFooter, key, dataTable, dataIndex, dataField);
	}
	
	public void setLookupShow(boolean isFooter, String key, SqlTable dataTable, int dataIndex, String dataField,
			String[] tipField) {
		getModuleDelegate().setLookupShow(isFooter, key, dataTable, dataIndex, dataField, tipField);
	}
	
	/**
	 * The Serializable bound on values matches the helper itself implementing Serializable.
	 */
	public void setVariable(String key, Serializable val) {
		getModuleDelegate().setVariable(key, val);
	}
	
	public Serializable getVariable(String key) {
		return getModuleDelegate().getVariable(key);
	}
	
	public Map<String, EditTableModel> getEditTableModels() {
		return getModuleDelegate().getEditTableModels();
	}
	
	public String getMTName() {
		return getModuleDelegate().getMTName();
	}
	
	public SqlTable getMainFooter() {
		return getModuleDelegate().getMainFooter();
	}
	
	public String getFTName() {
		return getModuleDelegate().getFTName();
	}
	
	public String getMainFooterId() {
		return getModuleDelegate().getMainFooterId();
	}
	
	public int getAmtDecimal() {
		return getModuleDelegate().getAmtDecimal();
	}

	public Long getDomCurId() {
		return getModuleDelegate().getDomCurId();
	}

	public Long getCoaSetId() {
		return getModuleDelegate().getCoaSetId();
	}
	
	public String getModule() {
		return getModuleDelegate().getModule();
	}

	public long getBeId() {
		return getModuleDelegate().getBeId();
	}
	
	public EditTableModel getTableModel(String key) {
		return getModuleDelegate().getTableModel(key);
	}

	@Override
	public boolean getFlag(String flag) {
		return getModuleDelegate().getFlag(flag);
	}
	
	public long getDefBeId() {
		return getModuleDelegate().getDefBeId();
	}

	/**
	 * The varargs array is passed through as is, so an empty target list reaches the delegate as a
	 * zero-length array.
	 */
	public boolean isIn(String val, String... target) {
		return getModuleDelegate().isIn(val, target);
	}
	
	public boolean isNewRecord() {
		return getModuleDelegate().isNewRecord();
	}
	
	public String getMenuCode() {
		return getModuleDelegate().getMenuCode();
	}
}
