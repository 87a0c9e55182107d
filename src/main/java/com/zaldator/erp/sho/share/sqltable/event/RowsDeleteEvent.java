/*
 * Event that exposes a collection of integer row numbers for a deletion.
 */
package com.zaldator.erp.sho.share.sqltable.event;

import java.util.Collection;

public interface RowsDeleteEvent extends Event {
	public Collection<Integer> getRows();
}
