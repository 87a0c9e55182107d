/*
 * Carries out the IMacViewBeanHelper operations for its owner. Variables go to the owner's
 * controller, and lookups go to StLookupLib, MacUtil and MacBeanUtil. Shorter setLookupShow
 * overloads and getTableModel call back through the owner, so any owner overrides apply.
 */
package com.zaldator.erp.core.bean.view;

import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.component.edittable.EditTableModel;

import java.io.Serializable;
import java.util.Map;

import javax.faces.component.UIComponent;

public class MacViewBeanDelegate extends MacViewDelegate implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Hides the superclass's owner field, which this constructor's implicit no-argument super call
	 * leaves null.
	 */
	protected IMacViewBeanHelper owner;

	public MacViewBeanDelegate(IMacViewBeanHelper beanHelper) {
		owner = beanHelper;
	}

	public Map<String, EditTableModel> getEditTableModels() {
		// Table models live in the "cawTableModel" view variable; null when none is stored.
		Serializable tableModels = owner.getVariable("cawTableModel");
		if (tableModels == null)
			return null;

		return (Map<String, EditTableModel>) tableModels;
	}

	public EditTableModel getTableModel(String tableName) {
		// Goes through the owner's getEditTableModels; returns null when there is no map or no
		// entry for tableName.
		Map<String, EditTableModel> map = owner.getEditTableModels();
		if (map == null)
			return null;
		return map.get(tableName);
	}

	public void setVariable(String key, Serializable value) {
		ViewController c = owner.getController();
		// Without a controller the value is dropped.
		if (c == null)
			return;
		c.setVariable(key, value);
	}

	public Serializable getVariable(String key) {
		ViewController c = owner.getController();
		if (c == null)
			return null;
		return c.getVariable(key);
	}

	public StLookupDto getLookupDto(UIComponent component, Object key) {
		// The key is converted with ConvertLib.toLong before the lookup.
		return owner.getLookupDto(MacWebUtil.getLookupType(component), ConvertLib.toLong(key));
	}

	public boolean containsDtoKey(String lookupType, Long id) {
		return MacUtil.containsDtoKey(lookupType, id);
	}

	public StLookupDto getLookupDto(String lookupType, Long key) {
		return StLookupLib.getDto(lookupType, key);
	}

	public void setLookupShow(String lookupType, StLookupDto dto) {
		StLookupLib.cacheDto(lookupType, dto);
	}

	public void setLookupShow(boolean isFooter, String lookupType, SqlTable dataTable, int dataIndex) {
		// Example chain: (false, "dept", t, 0) becomes (…, "") and then (…, "", null) before
		// reaching MacBeanUtil.
		owner.setLookupShow(isFooter, lookupType, dataTable, dataIndex, "");
	}

	public void setLookupShow(boolean isFooter, String lookupType, SqlTable dataTable, int dataIndex, String dataField) {
		// The dataField argument becomes the prefix of the six-argument form, with no suffixes.
		owner.setLookupShow(isFooter, lookupType, dataTable, dataIndex, dataField, null);
	}

	public void setLookupShow(boolean isFooter, String lookupType, SqlTable dataTable, int dataIndex, String prefix,
			String[] suffixs) {
		MacBeanUtil.setLookupShow(isFooter, lookupType, dataTable, dataIndex, prefix, suffixs);
	}
}
