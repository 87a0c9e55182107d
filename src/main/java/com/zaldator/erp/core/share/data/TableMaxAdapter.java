package com.zaldator.erp.core.share.data;

import com.zaldator.core.share.data.SqlTable;

/**
 * srcRow advances during action() and is never reset, so a second call starts past the end and
 * returns 0.
 */
public abstract class TableMaxAdapter implements ITableMax {
	
	protected SqlTable src = null;
	protected int srcRow = 1;

	public TableMaxAdapter(SqlTable src) {
		this.src = src;
	}
	
	public TableMaxAdapter(SqlTable src, int srcRow) {
		this.src = src;
		this.srcRow = srcRow;
	}
	
	public double action() {
		
		// The result starts at the first match. If no row matches, the result is 0; for example,
		// -3 and -5 give -3.
		double max = 0.0;
		boolean found = false;
		
		if (this.src == null || srcRow < 1 || srcRow > this.src.size()) {
			return max;
		}
		
		while (srcRow <= src.size()) {
			if (condition()) {
				double expr = maxExpr();
				max = !found || expr > max ? expr : max;
				found = true;
			}
			srcRow ++;
		}
		return max;
	}

}
