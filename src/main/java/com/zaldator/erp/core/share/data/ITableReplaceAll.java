package com.zaldator.erp.core.share.data;

/**
 * Runs replacing() on every row where condition() holds.
 */
public interface ITableReplaceAll {

	/**
	 Set the condition.
	 */
	boolean condition();

	/**
	 Set the replacing.
	 */
	void replacing();
	
	/**
	 Do the action.
	 */
	void action();
}
