/*
 * Declares an empty public class with no fields, constructors or methods of its own.
 */
package com.zaldator.core.share.dto;

public class WorkbookMapping {
}
