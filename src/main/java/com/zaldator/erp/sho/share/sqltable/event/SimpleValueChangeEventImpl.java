/*
 * Value-change event recording one cell edit: the row number, the field name, and the new and old
 * values, all fixed at construction. The constructor takes the new value before the old one.
 */
package com.zaldator.erp.sho.share.sqltable.event;

public final class SimpleValueChangeEventImpl implements ValueChangeEvent {
  private final int row;
  private final String fieldName;
  private final Object newValue;
  private final Object oldValue;

  public SimpleValueChangeEventImpl(int row, String fieldName, Object newValue, Object oldValue) {
    this.row = row;
    this.fieldName = fieldName;
    this.newValue = newValue;
    this.oldValue = oldValue;
  }

  public Object getNewValue() {
    return newValue;
  }

  public int getRow() {
    return row;
  }

  public String getFieldName() {
    return fieldName;
  }

  public Object getOldValue() {
    return oldValue;
  }

}
