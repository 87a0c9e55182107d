package com.zaldator.erp.core.share.data;

/**
 * Conditional minimum over the rows of a table.
 */
public interface ITableMin {

	/**
	 Set the condition.
	 */
	boolean condition();
	
	/**
	 Set the min expression.
	 */
	double minExpr();
	
	/**
	 Do the action.
	 Return double, MIN(minExpr()) of all condition() return true.
	 or return 0 if no any record match condition().
	 */
	double action();
}
