package com.zaldator.erp.core.share.data;

/**
 * Row search over a table: condition() tests the current row, and action() walks rows to find the
 * first match.
 */
public interface ITableLocateFor {

	/**
	 Set the find condition.
	 */
	boolean condition();
	
	/**
	 Do the action.
	 Return integer, located row number (1 based). return -1 when located failed.
	 */
	int action();
	
}
