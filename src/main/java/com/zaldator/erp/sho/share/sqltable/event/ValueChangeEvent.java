/*
 * Marker interface for value-change events; it adds no methods to Event.
 */
package com.zaldator.erp.sho.share.sqltable.event;

public interface ValueChangeEvent extends Event {
}
