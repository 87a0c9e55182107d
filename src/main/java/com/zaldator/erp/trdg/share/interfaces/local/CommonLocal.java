/*
 * Groups shared lookup and status-check operations, each returning a SqlTable or a list of them;
 * all members are abstract, so every implementation must supply each one.
 */
package com.zaldator.erp.trdg.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface CommonLocal {
    /**
     * Returns a list of tables rather than one, so callers must expect several result sets from a
     * single call.
     */
    List<SqlTable> validHeaderDate(Long uId, Long beId, String tranType, String tDate, SqlTable mainTbl, SqlTable tab);

    SqlTable getLotnoList(String beId, String proId);

    SqlTable getRefCode(String beId, String tranType, long proId, long uId, long beIdLong, long dummy, String beIdStr, String proIdStr, String dummyStr, long refId);

    SqlTable check_sales_status(long uId);

    SqlTable check_purchase_status(long uId);

    SqlTable check_pro_status(long uId);

    SqlTable chkload(Long uId, Long beId, String tranType);

    SqlTable check_qtydeci_status(final long beId);

    SqlTable check_be_status(final Long beId);

    SqlTable check_lotnolot_status(long beId);

    SqlTable get_source_cli(long uId, String soLi, SqlTable payTbl, String soLiCd);

    SqlTable get_source_out_sql_ids(long costLengthNum, String className, String typeInfo);
}
