/*
 * Declares an empty public class with no fields or methods.
 */
package com.zaldator.erp.sho.share;

public class DataDictionary {
}
