/*
 * Adds sumExpr() over rows from srcRow to the end where condition() holds; a null table or an
 * out-of-range start row gives 0.
 */
package com.zaldator.erp.core.share.data;

import com.zaldator.core.share.data.SqlTable;

public abstract class TableSumAdapter implements ITableSum{

	protected SqlTable src = null;
	protected int srcRow = 1;

	public TableSumAdapter(SqlTable src) {
		this.src = src;
	}
	
	public TableSumAdapter(SqlTable src, int srcRow) {
		this.src = src;
		this.srcRow = srcRow;
	}
	
	public double action() {
		double sum = 0;
		if (this.src == null || srcRow < 1 || srcRow > this.src.size()) {
			return sum;
		}
		
		while (srcRow <= src.size()) {
			if (condition()) {
				sum += sumExpr();
			}
			// srcRow is not reset, so calling action() again returns 0.
			srcRow ++;
		}
		return sum;
	}
}
