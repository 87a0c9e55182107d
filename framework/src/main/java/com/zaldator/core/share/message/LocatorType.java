/*
 * Values for MsgLocator's type: a whole table or one row.
 */
package com.zaldator.core.share.message;

public enum LocatorType {
    Table, Row;
}
