/*
 * Declares cost update, reversal and stock-check operations plus job scheduling, log and reset
 * calls; all members are abstract, so each implementation supplies every one.
 */
package com.zaldator.erp.trdg.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.trdg.share.entity.StockCheckInfo;

import java.util.List;

public interface CostLocal {
    public SqlTable update_cost(Long uId, SqlTable tranTbl, boolean isLeave);
    public SqlTable reverse_cost(Long uId, SqlTable tranTbl);
    public SqlTable partial_update_cost(final Long uId, final SqlTable stkTbl, final SqlTable cost_tbl);
    public List<StockCheckInfo> check_stock(final Long uId, final SqlTable calendarVoTbl);
    public SqlTable isRunningCloseStock(long beId);

    /**
     * Returns a CheckMsg rather than a table, so the caller learns whether the job run passed
     * through that message.
     */
    public CheckMsg runJob(long uId, boolean now);

    public SqlTable getScheduleStatus(long propertyIdLong, boolean uid);
    public void resetStock(long beIdLong, List<String> jobLogSeq);
    SqlTable getChkStkLog(long beIdLong, int type, String aDate);

}
