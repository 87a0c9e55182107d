package com.zaldator.erp.ac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.Date;

public interface YearEndVoucherLocal {

    SqlTable getClosingBalanceByAsAt(long arg0, Date arg1);

    SqlTable getYearEndVoucher(long arg0);
}
