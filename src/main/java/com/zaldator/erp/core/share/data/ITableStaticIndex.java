package com.zaldator.erp.core.share.data;

import java.io.Serializable;
import java.util.TreeMap;

/**
 * Builds a sorted index from key to row numbers once, then answers lookups from it.
 */
public interface ITableStaticIndex {


	/**
	 * @return the field name that want to index
	 */
	public String getIndexKey();
	
	/**
	 * @return the tail field name that want to index
	 */
	public default String getTailKey() {
		return ""; 
	}

	/**
	 * @return true if the current row is added to the index
	 */
	public boolean condition();

	/**
	 * @return the index map of key to row numbers built from the table
	 */
	public TreeMap<String, Serializable> action();
	

	/**
	 * seek the first row index for the key in the index built by ITableStaticIndex.action()
	 */
	public int seek(String seekValue);

	/**
	 * seek the row indexes for the key in the index built by ITableStaticIndex.action()
	 * @return return all records for design by getIndexKey()
	 */
	public Integer[] seekMultiple(String seekValue);
	
	
	/**
	 * seek the first row index for the key in the index built by ITableStaticIndex.action()
	 * @param supportScan - true, keep the position of the key so that seekScan() can continue from it.
	 */
	public int seek(String seekValue, boolean supportScan);

    /**
	 * design the condition() and operation() for scan the result list.
	 * it scans from the key found by seek(String, true) to the end of the index.
	 */
	public void seekScan(ITableScan scan);
	
}
