package com.zaldator.erp.component.resourceCalendar.entity;

import java.io.Serializable;

/**
 * An event source of the resource calendar, held by ResourceData. No caller of this program sets
 * any of its values yet, so it carries none.
 */
public class ResourceEventItem implements Serializable {

	private static final long serialVersionUID = 1L;
}
