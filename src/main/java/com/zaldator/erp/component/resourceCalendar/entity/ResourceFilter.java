package com.zaldator.erp.component.resourceCalendar.entity;

import com.zaldator.core.share.dto.FilterGroupDto;

import java.io.Serializable;

/**
 * A saved resource filter of the calendar: the filter record (id, code, description) and its
 * conditions. It travels between the calendar and the filter dialog as a dialog parameter and
 * result; id 0 means a filter that is not saved yet.
 */
public class ResourceFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String code;
    private String desc;
    private FilterGroupDto filterGroupDto;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public FilterGroupDto getFilterGroupDto() {
        return filterGroupDto;
    }

    public void setFilterGroupDto(FilterGroupDto filterGroupDto) {
        this.filterGroupDto = filterGroupDto;
    }
}
