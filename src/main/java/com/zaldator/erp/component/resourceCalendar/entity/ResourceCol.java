package com.zaldator.erp.component.resourceCalendar.entity;

import java.io.Serializable;

/**
 * A column of the resource calendar's grid, held by ResourceData. No caller of this program sets
 * any of its values yet, so it carries none.
 */
public class ResourceCol implements Serializable {

	private static final long serialVersionUID = 1L;
}
