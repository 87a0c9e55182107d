/*
 * Scans a SqlTable from srcRow onward and returns the 1-based row of the first row where the
 * subclass's condition() holds, or -1.
 */
package com.zaldator.erp.core.share.data;

import com.zaldator.core.share.data.SqlTable;

public abstract class TableLocateForAdapter implements ITableLocateFor{
	
	protected SqlTable src = null;
	protected int srcRow = 1;

	public TableLocateForAdapter(SqlTable src) {
		this.src = src;
	}
	
	public TableLocateForAdapter(SqlTable src, int srcRow) {
		this.src = src;
		this.srcRow = srcRow;
	}
	
	public int action() {
		if (this.src == null || srcRow < 1 || srcRow > this.src.size()) {
			return -1;
		}
		
 		while (srcRow <= src.size()) {
			if (condition()) {
				// srcRow is left on the match, so calling action() again returns the same row.
				return srcRow;
			}
			srcRow ++;
		}
		return -1;
	}

}
