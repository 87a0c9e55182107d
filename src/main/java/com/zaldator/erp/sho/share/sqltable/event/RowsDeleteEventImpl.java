/*
 * Holds a rows-delete event's collection by reference, without copying, so later changes to that
 * collection show through getRows.
 */
package com.zaldator.erp.sho.share.sqltable.event;

import java.util.Collection;

public final class RowsDeleteEventImpl implements RowsDeleteEvent {

  private final Collection<Integer> rows;

  public RowsDeleteEventImpl(Collection<Integer> rows) {
    this.rows = rows;
  }

  @Override
  public Collection<Integer> getRows() {
    return rows;
  }
}
