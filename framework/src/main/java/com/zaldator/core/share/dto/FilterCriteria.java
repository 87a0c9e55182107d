package com.zaldator.core.share.dto;

import java.io.Serializable;

/** A part of a filter: one criterion (FilterCriteriaDto) or a group of them (FilterGroupDto). */
public class FilterCriteria implements Serializable {

    private static final long serialVersionUID = 1L;
}
