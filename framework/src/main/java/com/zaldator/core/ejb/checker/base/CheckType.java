/*
 * The kinds of operation an EntityCheck method lists in its type.
 */
package com.zaldator.core.ejb.checker.base;

public enum CheckType {
    SAVE, DELETE, READ, CREATE;
}
