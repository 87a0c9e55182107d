package com.zaldator.erp.ac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.Date;

/**
 * Year-end posting services of YearEndVoucherEJB used by the post profit and loss screen.
 */
public interface YearEndVoucherLocal {

    SqlTable getClosingBalanceByAsAt(long beId, Date asAt);

    SqlTable getYearEndVoucher(long beId);
}
