package com.zaldator.erp.core.share.data;

import com.zaldator.core.share.data.SqlTable;

/**
 * srcRow advances during action() and is never reset.
 */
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
		// The result starts at 0, so if every matching value is positive the result is 0; for
		// example, 4 and 7 give 0.
		double min = 0.0;
		
		if (this.src == null || srcRow < 1 || srcRow > this.src.size()) {
			return min;
		}
		
		while (srcRow <= src.size()) {
			if (condition()) {
				double expr = minExpr();
				min = expr  < min? expr : min;
			}
			srcRow ++;
		}
		return min;
		
	}

}
