/*
 * Adds two one-character string constants to StringLib: a space and the character U+FFFF.
 */
package com.zaldator.erp.core.share.lib;

import com.zaldator.core.share.lib.StringLib;

public class MacStringLib extends StringLib {
	public final static String minString = " ";
	public final static String maxString = new Character('\uFFFF').toString();
}
