/*
 * Calls replacing() on every row from srcRow to the end where condition() holds; the default
 * condition() accepts every row.
 */
package com.zaldator.erp.core.share.data;

import com.zaldator.core.share.data.SqlTable;

public abstract class TableReplaceAllAdapter implements ITableReplaceAll{

	protected SqlTable src = null;
	protected int srcRow = 1;

	public TableReplaceAllAdapter(SqlTable src) {
		this.src = src;
	}
	
	public TableReplaceAllAdapter(SqlTable src, int srcRow) {
		this.src = src;
		this.srcRow = srcRow;
	}
	
	public boolean condition() {
		return true;
	}
	
	public void action() {
		if (this.src == null || srcRow < 1 || srcRow > this.src.size()) {
			return;
		}
		
		while (srcRow <= src.size()) {
			if (condition()) {
				replacing();
			}
			// srcRow is not reset, so a second action() does nothing.
			srcRow ++;
		}
	}	
	
}
