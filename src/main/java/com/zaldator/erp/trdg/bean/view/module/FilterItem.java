/*
 * Serializable holder that pairs a module key and its message text with a search string, two
 * flags, a filter group and a filter field set. Each field has a plain getter and setter with no
 * checks, so callers can replace or null any of them.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.web.config.FilterFieldData;

import java.io.Serializable;

public class FilterItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The three strings start empty, but the only constructor overwrites them with whatever it is
     * given, null included.
     */
    private String module = "";
    private String moduleMess = "";
    private String stSearch = "";
    /**
     * sel starts false and show starts true, and only their setters change them.
     */
    private boolean sel = false;
    private boolean show = true;

    /**
     * Both filter objects start as fresh empty instances, so their getters return non-null values
     * until a setter passes null.
     */
    private FilterGroupDto filterData = new FilterGroupDto();
    private FilterFieldData filterFields = new FilterFieldData();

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
