/*
 * Base view bean that routes variable storage, flags, default beId and lookup display to a lazily
 * built MacViewBeanDelegate, which reads and writes on this bean's controller. initialized also
 * builds and initialises a MacBeanDelegate. With no controller present, setVariable is ignored and
 * getVariable returns null.
 */
package com.zaldator.erp.core.bean.view;

import com.zaldator.bean.view.ViewBean;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.web.component.edittable.EditTableModel;

import java.io.Serializable;
import java.util.Map;

import javax.faces.component.UIComponent;

public class MacViewBean extends ViewBean implements IMacViewBeanHelper, IMacBeanHelper {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until initialized runs.
	 */
	protected MacBeanDelegate beanDelegate;
	protected MacViewBeanDelegate viewBeanDelegate;

	/**
	 * Built on first use, so variable calls made before initialized still work, and every later
	 * call reuses the same delegate.
	 */
	public MacViewBeanDelegate getViewBeanDelegate() {
		if (viewBeanDelegate == null) {
			viewBeanDelegate = new MacViewBeanDelegate(this);
		}
		return viewBeanDelegate;
	}

	@Override
	protected void initialized() {
		super.initialized();

		beanDelegate = new MacBeanDelegate(this);
		beanDelegate.init();
	}

	@Override
	public ViewController getController() {
		return controller;
	}

	@Override
	public void setVariable(String key, Serializable value) {
		getViewBeanDelegate().setVariable(key, value);
	}

	@Override
	public Serializable getVariable(String key) {
		return getViewBeanDelegate().getVariable(key);
	}

	@Override
	public boolean getFlag(String flagName) {
		return getViewBeanDelegate().getFlag(flagName);
	}

	@Override
	public boolean isIn(String name, String... keys) {
		return getViewBeanDelegate().isIn(name, keys);
	}

	@Override
	public long getDefBeId() {
		return getViewBeanDelegate().getDefBeId();
	}

	@Override
	public Map<String, EditTableModel> getEditTableModels() {
		return getViewBeanDelegate().getEditTableModels();
	}

	@Override
	public StLookupDto getLookupDto(UIComponent component, Object key) {
		// The delegate maps the component to a lookup type and calls back into the String overload
		// here, so a subclass override of that overload is also used.
		return getViewBeanDelegate().getLookupDto(component, key);
	}

	@Override
	public boolean containsDtoKey(String lookupType, Long id) {
		return getViewBeanDelegate().containsDtoKey(lookupType, id);
	}

	@Override
	public StLookupDto getLookupDto(String lookupType, Long key) {
		return getViewBeanDelegate().getLookupDto(lookupType, key);
	}

	@Override
	public void setLookupShow(String lookupType, StLookupDto dto) {
		getViewBeanDelegate().setLookupShow(lookupType, dto);
	}

	@Override
	public void setLookupShow(boolean isFooter, String lookupType, SqlTable dataTable, int dataIndex) {
		getViewBeanDelegate().setLookupShow(isFooter, lookupType, dataTable, dataIndex);
	}

	@Override
	public void setLookupShow(boolean isFooter, String lookupType, SqlTable dataTable, int dataIndex, String dataField) {
		getViewBeanDelegate().setLookupShow(isFooter, lookupType, dataTable, dataIndex, dataField);
	}

	@Override
	public void setLookupShow(boolean isFooter, String lookupType, SqlTable dataTable, int dataIndex, String prefix,
			String[] suffixs) {
		getViewBeanDelegate().setLookupShow(isFooter, lookupType, dataTable, dataIndex, prefix, suffixs);
	}
}
