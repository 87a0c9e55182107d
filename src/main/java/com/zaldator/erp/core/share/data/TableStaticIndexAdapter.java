package com.zaldator.erp.core.share.data;

import com.zaldator.core.share.data.SqlTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TreeMap;

/**
 * action() first groups rows by index key and then by tail key, then flattens each group into one
 * list of rows in tail-key order.
 */
public abstract class TableStaticIndexAdapter implements ITableStaticIndex {

	protected SqlTable src = null;
	protected int srcRow = 1;
	protected TreeMap<String, Serializable> indexMap = new TreeMap<>();
	private Iterator<String> seekScanIndexIterator = null;
	private String seekScanCurrentKey = "";
	
	public TableStaticIndexAdapter(SqlTable src) {
		this.src = src;
	}
	
	public TableStaticIndexAdapter(SqlTable src, int srcRow) {
		this.src = src;
		this.srcRow = srcRow;
	}
	
	public boolean condition() {
		return true;
	}
	
	/**
	 * @return the index map of key to row numbers built from the table
	 */
	public TreeMap<String, Serializable> action() {
		// The map is cleared first, so each build replaces the previous index.
		indexMap.clear();
		// For a null or empty table, null is returned and the cleared map is kept.
		if (src == null || src.size() <= 0) {
			return null;
		}
		
		TreeMap<String, LinkedList<Integer>> tailMap = null;
		LinkedList<Integer> recordList = null;
		String indexKey = "", tailKey = "";
		
		while (srcRow <= src.size()) {
			
			// Checks for interruption every 100 rows. When interrupted, it returns null and leaves
			// indexMap empty.
			if (srcRow % 100 == 0 && Thread.currentThread().isInterrupted()) {
				System.err.println("SqlLib.staticIndex - interrupted");
				indexMap.clear();
				return null;
			}
		
			if (condition()) {
				indexKey = this.getIndexKey();
				tailKey = this.getTailKey();
				
	            indexMap.containsKey(indexKey);
	            // During the build each value is a TreeMap from tail key to rows. After flattening
	            // it is replaced by a LinkedList.
	            tailMap = (TreeMap)indexMap.get(indexKey);
	            if (tailMap == null) {
	        		tailMap = new TreeMap<String, LinkedList<Integer>>();
	        		indexMap.put(indexKey, tailMap);
	            }
	            
	            recordList = tailMap.get(tailKey);
	            if (recordList == null) {
	        		recordList = new LinkedList<Integer>();
	        		tailMap.put(tailKey, recordList);
	            }
	            
	            recordList.add(srcRow);
	   		}
			// srcRow is never reset, so calling action() again indexes nothing.
			srcRow ++;
		}
		
		
		//Flatten each tailMap into one LinkedList of rows in tail key order
		String currentKey = "";
		// Iterates over a copy of the keys, because put() on an existing key only replaces the
		// value and leaves the key set unchanged.
		ListIterator<String> indexIterator = new ArrayList<String>(indexMap.keySet()).listIterator();
		ListIterator<String> tailIterator = null; 
		
		while(indexIterator.hasNext()) {
			LinkedList<Integer> finalList = new LinkedList<Integer>();
			currentKey = indexIterator.next();
			
			tailMap = (TreeMap<String, LinkedList<Integer>>)indexMap.get(currentKey);
			tailIterator = new ArrayList<String>(tailMap.keySet()).listIterator();
			
			while (tailIterator.hasNext()) {
				String myTailKey = tailIterator.next();
				recordList = tailMap.get(myTailKey);
				for (int i=0; i<recordList.size(); i++) {
					finalList.add(recordList.get(i));
				}
			}
		
			indexMap.put(currentKey, finalList);
		}
			
		return indexMap;
	}
	

	/**
	 * seek the first row index for the key in the index built by ITableStaticIndex.action()
	 */
	public int seek(String seekValue) {
		if(indexMap != null && indexMap.size() > 0) {
			// Only valid after action() has flattened the values into lists.
			LinkedList<Integer> recordList = (LinkedList)indexMap.get(seekValue);
			if (recordList != null && recordList.size() > 0) {
				srcRow = recordList.get(0);
				return srcRow;
			}
			return -1;
		}
		return -1;
	}
	
	public Integer[] seekMultiple(String seekValue) {
		if(indexMap != null && indexMap.size() > 0) {
			LinkedList<Integer> recordList = (LinkedList)indexMap.get(seekValue);
			if (recordList != null && recordList.size() > 0) {
				// Returns rows in tail-key order. A missing key gives null, not an empty array.
				return recordList.toArray(new Integer[0]);
			}
			return null;
		}
		return null;
	}
	
	
	/**
	 * seek the first row index for the key in the index built by ITableStaticIndex.action()
	 */
	public int seek(String seekValue, boolean supportScan) {
		
		int rowIndex = seek(seekValue);
		
		// Any earlier scan position is cleared, so a failed seek stops seekScan() from doing
		// anything.
		seekScanIndexIterator = null;
		
		if (rowIndex > 0 && supportScan) {
			
			seekScanIndexIterator = new ArrayList<String>(indexMap.keySet()).listIterator();
						
			// Moves the shared iterator to just past seekValue, so seekScan() continues from the
			// key after it.
			while(seekScanIndexIterator.hasNext()) {
				seekScanCurrentKey = seekScanIndexIterator.next();
				
				if (seekScanCurrentKey.equals(seekValue)) {
					break;
				}
				
			}
		}
		
		return rowIndex;
	}
	
	/**
	 * design the condition() and operation() for scan the result list.
	 * it scans from the key found by seek(String, true) to the end of the index.
	 */
	public void seekScan(ITableScan scan) {
		
		// Uses the stored iterator directly, so a second seekScan() resumes where the first one
		// left off instead of starting at the seek key.
		if(indexMap.size() > 0 && seekScanIndexIterator != null) {
			
			String currentKey = seekScanCurrentKey;
			Iterator<String> indexIterator = seekScanIndexIterator;
			
			do {
				LinkedList<Integer> recordedList = (LinkedList<Integer>)indexMap.get(currentKey);
			
				for (int i : recordedList) {
				
					if (scan.condition(i)) {
						if (!scan.operation(i)) {
							return;
						}
					}
				}
				
				if (indexIterator.hasNext()) {
					currentKey = indexIterator.next();
				}
				else {
					return;
				}
			
			} while (true);
		}
	}
}
