/*
 * Declares update, reverse and load operations that return lists of SqlTable results, plus a check
 * that returns a single SqlTable and an update driven by a Date.
 */
package com.zaldator.erp.ac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.Date;
import java.util.List;

public interface AccountBalLocal {

    List<SqlTable> updateAccBal(long beId, long prodGrpId, int prodQty, int stkBal, int costRangeId, String fromDate, String fromItemId) ;

    List<SqlTable> reverseAccBal(long beId, long prodGrpId, int prodQty, int stkBal, int intQty, String voucherType, String approveFullQty) ;

    List<SqlTable> loadPrdStatus(long beId, String checkLoc);

    /**
     * This deprecated overload lacks the isAll flag that the six-argument loadAccBal below adds.
     */
    @Deprecated
    List<SqlTable> loadAccBal(long beId, long costRangeId, long costPeriod, String recordType, String fromBatch);

    List<SqlTable> loadAccBal(long beId, long costRangeId, long costPeriod, String recordType, String fromBatch, boolean isAll);

    SqlTable isRunningCloseAccBal(long beId);

    List<SqlTable> updateAutoAccBal(long beId, Date fromDate);
	
}
