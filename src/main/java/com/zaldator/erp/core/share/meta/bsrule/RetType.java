/*
 * Lists value types with lower-case keys; getKey returns the key, or the constant name if empty.
 */
package com.zaldator.erp.core.share.meta.bsrule;

import com.zaldator.core.share.lib.StringLib;

public enum RetType {
	C("char"),N("numeric"),B("boolean"),D("date");
	String key;
	public String getKey() {
		  return StringLib.isNotEmpty(key) ? key : super.toString();
	}
	RetType(String key) {
		this.key = key;
	}
	RetType() {
	}
}
