package com.zaldator.core.share.dto;

import com.zaldator.core.share.meta.search.Operators;

import java.io.Serializable;

/** One criterion of a filter: a field ("col" or "table.col"), an operator and a value (an array of values for IN and NOTIN). */
public class FilterCriteriaDto extends FilterCriteria {

    private static final long serialVersionUID = 1L;

    private String field;
    private Operators operator = Operators.EQUAL;
    private Serializable value;

    public FilterCriteriaDto() {
    }

    public FilterCriteriaDto(String field, Object operator, Serializable value) {
        this.field = field;
        setOperator(operator);
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Operators getOperator() {
        return operator;
    }

    /** An Operators constant, or its key or SQL operator ("equal", "in", "&gt;=", ...). */
    public void setOperator(Object operator) {
        this.operator = operator instanceof Operators ? (Operators) operator : Operators.getOperator(String.valueOf(operator));
    }

    public Serializable getValue() {
        return value;
    }

    public void setValue(Serializable value) {
        this.value = value;
    }
}
