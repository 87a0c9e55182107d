/*
 * Serializable holder for one module's filter entry: module code, display message, search text,
 * and selected and shown flags defaulting to false and true. The filter group and field data start
 * as new empty objects, so getters return non-null until a setter passes null.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.web.config.FilterFieldData;

import java.io.Serializable;

public class FilterItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String module = "";
	private String moduleMess = "";
	private String stSearch = "";
	private boolean sel = false;
	private boolean show = true;
	private FilterGroupDto filterData = new FilterGroupDto();
	private FilterFieldData filterFields = new FilterFieldData();

	/**
	 * Sets only the three text fields; the flags and filter objects keep their field defaults.
	 */
	public FilterItem(String module, String moduleMess, String stSearch) {
		this.module = module;
		this.moduleMess = moduleMess;
		this.stSearch = stSearch;
	}

	public String getModule() {
		return module;
	}

	public String getModuleMess() {
		return moduleMess;
	}

	public String getStSearch() {
		return stSearch;
	}

	public FilterGroupDto getFilterData() {
		return filterData;
	}

	public FilterFieldData getFilterFields() {
		return filterFields;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public void setModuleMess(String moduleMess) {
		this.moduleMess = moduleMess;
	}

	public void setStSearch(String stSearch) {
		this.stSearch = stSearch;
	}

	public void setFilterData(FilterGroupDto filterData) {
		this.filterData = filterData;
	}

	public void setFilterFields(FilterFieldData filterFields) {
		this.filterFields = filterFields;
	}

	public boolean isSel() {
		return sel;
	}

	public void setSel(boolean sel) {
		this.sel = sel;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}


}
