/*
 * Checked exception type with a static factory that returns a new instance.
 */
package com.zaldator.erp.sho.share.exception;

public class CommonException extends Exception {


	private static final long serialVersionUID = 1L;


	public static CommonException createCommonException(Throwable t, String message) {
		return new CommonException();
	}
}
