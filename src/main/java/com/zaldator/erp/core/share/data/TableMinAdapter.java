/*
 * Finds the smallest minExpr() over rows from srcRow to the end where condition() holds; srcRow is
 * the row being tested at each step.
 */
package com.zaldator.erp.core.share.data;

import com.zaldator.core.share.data.SqlTable;

public abstract class TableMinAdapter implements ITableMin {

	protected SqlTable src = null;
	protected int srcRow = 1;

	public TableMinAdapter(SqlTable src) {
		this.src = src;
	}
	
	public TableMinAdapter(SqlTable src, int srcRow) {
		this.src = src;
		this.srcRow = srcRow;
	}
	
	public double action() {
		// The result is 0 when no row matches; otherwise it is the smallest matching value.
		double min = 0.0;
		boolean found = false;
		
		if (this.src == null || srcRow < 1 || srcRow > this.src.size()) {
			return min;
		}
		
		while (srcRow <= src.size()) {
			if (condition()) {
				double expr = minExpr();
				// found makes the first match the starting minimum, so matches 4 and 7 give 4
				// rather than the initial 0.
				min = !found || expr  < min? expr : min;
				found = true;
			}
			// srcRow ends one past the last row, so a second action() returns 0.
			srcRow ++;
		}
		return min;
		
	}

}
