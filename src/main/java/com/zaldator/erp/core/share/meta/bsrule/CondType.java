/*
 * Lists condition kinds with lower-case keys; getKey falls back to the constant name.
 */
package com.zaldator.erp.core.share.meta.bsrule;

import com.zaldator.core.share.lib.StringLib;

public enum CondType {
	S("sql"),B("boolean");
	
	String key;
	public String getKey() {
		  return StringLib.isNotEmpty(key) ? key : super.toString();
	}
	CondType(String key) {
		this.key = key;
	}
	/**
	 * Neither constant uses this constructor, which leaves key null.
	 */
	CondType() {
	}
}
