/*
 * Marker type for table events; EventType names value-change and row-deletion kinds.
 */
package com.zaldator.erp.sho.share.sqltable.event;

public interface Event {
  enum EventType {
    VALUE_CHANGE_EVENT, DELETE_ROW_EVENT
  }

}
