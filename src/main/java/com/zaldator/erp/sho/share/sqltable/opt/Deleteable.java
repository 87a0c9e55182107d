/*
 * Builder mixin for a delete condition; delete replaces any earlier Delete formula, so only the
 * last non-empty one is kept.
 */
package com.zaldator.erp.sho.share.sqltable.opt;

import com.zaldator.core.share.lib.StringLib;

import java.util.Arrays;

public interface Deleteable<T> extends Formulasable<T> {

	public static final Operation Key = Operation.Delete;
	
	default T delete(String formual) {
		if(!StringLib.isEmpty(formual)) {
			this.getFormulaMap().put(Key,Arrays.asList(new FormulaDto(formual)));
		}
		return (T)this;
	}
	
}
