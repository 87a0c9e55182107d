package com.zaldator.core.share.dto;

import java.io.Serializable;

public class FilterCriteriaDto extends FilterCriteria {

    public FilterCriteriaDto(String arg0, Object arg1, Serializable arg2) {
        throw new UnsupportedOperationException();
    }

    public FilterCriteriaDto() {
    }

    public String getField() {
        throw new UnsupportedOperationException();
    }

    public void setField(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Serializable getValue() {
        throw new UnsupportedOperationException();
    }

    public String getOperator() {
        throw new UnsupportedOperationException();
    }

    public void setValue(Serializable arg0) {
        throw new UnsupportedOperationException();
    }

    public void setOperator(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
