package com.zaldator.erp.core.share.data;

/**
 * Conditional maximum over the rows of a table.
 */
public interface ITableMax {

	/**
	 Set the condition.
	 */
	boolean condition();
	
	/**
	 Set the max expression.
	 */
	double maxExpr();
	
	/**
	 Do the action.
	 Return double, MAX(maxExpr()) of all condition() return true.
	 or return 0 if no any record match condition().
	 */
	double action();

}
