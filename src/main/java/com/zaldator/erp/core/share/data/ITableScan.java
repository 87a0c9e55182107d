package com.zaldator.erp.core.share.data;

/**
 * Row-by-row visit that can be cut short when operation() returns false.
 */
public interface ITableScan {

	/**
	 define the condition to action operation() or not.
	 */
	boolean condition(int row);

	/**
	 define the operation base upon condition(row).
	 Return false if want to stop the scanning.
	 */
	boolean operation(int row);
	
	/**
	 Do the action.
	 */
	void action();
}
