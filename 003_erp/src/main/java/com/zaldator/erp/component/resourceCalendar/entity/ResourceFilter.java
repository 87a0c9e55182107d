package com.zaldator.erp.component.resourceCalendar.entity;

import com.zaldator.core.share.dto.FilterGroupDto;

public class ResourceFilter {

    public void setDesc(String arg0) {
        throw new UnsupportedOperationException();
    }

    public long getId() {
        throw new UnsupportedOperationException();
    }

    public void setId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public String getCode() {
        throw new UnsupportedOperationException();
    }

    public FilterGroupDto getFilterGroupDto() {
        throw new UnsupportedOperationException();
    }

    public void setCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getDesc() {
        throw new UnsupportedOperationException();
    }

    public void setFilterGroupDto(FilterGroupDto arg0) {
        throw new UnsupportedOperationException();
    }
}
