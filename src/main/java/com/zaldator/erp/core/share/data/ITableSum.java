package com.zaldator.erp.core.share.data;

/**
 * Conditional sum over the rows of a table.
 */
public interface ITableSum {

	/**
	 Set the sum condition
	 */
	boolean condition();
	
	/**
	 Set the sum expression.
	 */
	double sumExpr();
	
	/**
	 Do the action.
	 Return double, SUM of all sumExpr() with condition() return true.
	 or return 0 if no any sum result.
	 */
	double action();
}
