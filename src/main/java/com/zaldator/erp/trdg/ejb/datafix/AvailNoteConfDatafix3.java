/*
 * Data fix scheduled in the After_Jboss_Async range that calls ComStockUtil.resetComStock once per
 * run.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.erp.trdg.ejb.checker.ComStockUtil;

public class AvailNoteConfDatafix3 extends DataFixAdapter {
	@Override
	public DataFix.RangeType getRange() {
		return DataFix.RangeType.After_Jboss_Async;
	}
	
	@Override
	public int run() {
		// Never incremented, so run always returns zero whatever the reset does.
		int count = 0;
		ComStockUtil.resetComStock();
		return count;
	}
}
