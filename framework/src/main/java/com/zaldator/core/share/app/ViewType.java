/*
 * Enum declared with no constants, so null is the only ViewType value.
 */
package com.zaldator.core.share.app;

public enum ViewType {
    ;
}
