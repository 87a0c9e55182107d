/*
 * Three abstract methods: a keyed boolean flag, a default beId and a varargs membership check.
 */
package com.zaldator.erp.core.share.interfaces;

public interface IViewHelper {

	boolean getFlag(String key);

	long getDefBeId();

	boolean isIn(String value, String... arr);

}
