/*
 * The stage of an operation an EntityCheck method runs in.
 */
package com.zaldator.core.ejb.checker.base;

public enum CheckRange {
    BEFORE, AFTER, SAVING, DELETEING, ROLLBACK;
}
