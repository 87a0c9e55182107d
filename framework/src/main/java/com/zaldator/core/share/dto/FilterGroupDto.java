package com.zaldator.core.share.dto;

import java.util.List;

public class FilterGroupDto extends FilterCriteria {

    public FilterGroupDto(FilterGroupDto.FilterMode arg0) {
        throw new UnsupportedOperationException();
    }

    public FilterGroupDto() {
    }

    public void addCriteria(FilterCriteria arg0) {
        throw new UnsupportedOperationException();
    }

    public List<FilterCriteria> getCriterias() {
        throw new UnsupportedOperationException();
    }

    public void setCriterias(List<FilterCriteria> arg0) {
        throw new UnsupportedOperationException();
    }

    public enum FilterMode {
        and, or;
    }
}
