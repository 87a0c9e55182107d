package com.zaldator.core.share.dto;

import java.util.ArrayList;
import java.util.List;

/** A group of filter criteria (and nested groups) joined by "and" or "or". */
public class FilterGroupDto extends FilterCriteria {

    private static final long serialVersionUID = 1L;

    public enum FilterMode {
        and, or;
    }

    private FilterMode mode = FilterMode.and;
    private List<FilterCriteria> criterias = new ArrayList<>();

    public FilterGroupDto() {
    }

    public FilterGroupDto(FilterMode mode) {
        this.mode = mode;
    }

    public FilterMode getMode() {
        return mode;
    }

    public void setMode(FilterMode mode) {
        this.mode = mode;
    }

    public void addCriteria(FilterCriteria criteria) {
        criterias.add(criteria);
    }

    public List<FilterCriteria> getCriterias() {
        return criterias;
    }

    public void setCriterias(List<FilterCriteria> criterias) {
        this.criterias = criterias;
    }
}
