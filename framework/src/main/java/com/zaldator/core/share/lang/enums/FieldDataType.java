/*
 * Declares an empty class with no members or behaviour.
 */
package com.zaldator.core.share.lang.enums;

public class FieldDataType {
}
