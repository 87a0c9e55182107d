/*
 * A class with no fields or methods; getInputSelectInfo returns null by default.
 */
package com.zaldator.web.component.inputselect;

public class InputSelectInfo {
}
