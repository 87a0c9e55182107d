package com.zaldator.erp.core.share.data;

import com.zaldator.core.share.data.SqlTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TreeMap;

/**
 * With a non-empty index map, rows are visited in key order, then in list order within each key.
 * Otherwise rows are visited from srcRow to the end of the table.
 */
public abstract class TableScanAdapter implements ITableScan{

	protected SqlTable src = null;
	protected int srcRow = 1;
	protected TreeMap<String, Serializable> indexMap = null;
	
	public TableScanAdapter(SqlTable src) {
		this.src = src;
	}
	
	public TableScanAdapter(SqlTable src, int srcRow) {
		this.src = src;
		this.srcRow = srcRow;
	}
	
	public TableScanAdapter(TreeMap<String, Serializable> indexMap) {
		this.indexMap = indexMap;
	}

	public boolean condition(int row) {
		return true;
	}
	
	public void action() {
		
		if(indexMap != null && indexMap.size() > 0) {
			String currentKey = ""; 
			ListIterator<String> indexIterator = new ArrayList<String>(indexMap.keySet()).listIterator();
	      
			while(indexIterator.hasNext()) {
				currentKey = indexIterator.next();
				 
				@SuppressWarnings("unchecked")
				LinkedList<Integer> recordedList = (LinkedList<Integer>)indexMap.get(currentKey);
				for (int index :recordedList) {
					srcRow = index;
				
					if (condition(srcRow)) {
						// stops the whole scan, including the remaining keys
						if (!operation(srcRow)) {
							return;
						}
					}
				}
			}
		}
		else {
			// This branch is taken when the index map is null or empty. If the adapter was built
			// from a map, src is null here and no rows are visited.
			while (src != null && srcRow <= src.size()) {
				if (condition(srcRow))
					if (! operation(srcRow))
						return;
				srcRow ++;
			}
		}
	}
}
