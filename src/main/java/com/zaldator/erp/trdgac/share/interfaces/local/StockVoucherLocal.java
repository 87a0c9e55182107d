/*
 * Declares one local check that returns an SqlTable for a user and date range.
 */
package com.zaldator.erp.trdgac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.Date;

public interface StockVoucherLocal {
	SqlTable chkStockVoucher(long userId, Date dDateFrom, Date dDateTo);
}
