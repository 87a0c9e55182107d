/*
 * Pairs a data module name with a selection flag and its own filter group, and converts to a
 * string as just the module name.
 */
package com.zaldator.erp.sggst.share.datashare;

import com.zaldator.core.share.dto.FilterGroupDto;

import java.io.Serializable;

public class IafGenFilterItem implements Serializable {

	private static final long serialVersionUID = -3968635215218032263L;

	/**
	 * Starts as an empty string, so toString yields "" rather than null until a setter passes
	 * null.
	 */
	private String dataModule = "";

	private boolean sel;

	/**
	 * Each item is built with its own FilterGroupDto, so items never share a filter group unless
	 * one is set on both.
	 */
	private FilterGroupDto filterData = new FilterGroupDto();

	public String getDataModule() {
		return dataModule;
	}

	public void setDataModule(String dataModule) {
		this.dataModule = dataModule;
	}

	public FilterGroupDto getFilterData() {
		return filterData;
	}

	public void setFilterData(FilterGroupDto filterData) {
		this.filterData = filterData;
	}

	public boolean isSel() {
		return sel;
	}

	public void setSel(boolean sel) {
		this.sel = sel;
	}

	@Override
	public String toString() {
		return this.dataModule;
	}
}
