/*
 * Local EJB contract that returns deposit balances as SqlTable rows for the given ids, date
 * string, order list and group-company flag.
 */
package com.zaldator.erp.consignac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface ConsignacArLocal {
    @Deprecated
    List<SqlTable> getDepositBalance(long beId, long uId, long AIId, long recregId, long multiRecId, String tDate,
    String orderList, boolean loadGroupCo);

    /**
     * In this form recregId is a String rather than a long, and an extra boolean flag is added.
     */
    List<SqlTable> getDepositBalance(long beId, long uId, long AIId, String recregId, long multiRecId, String tDate,
                                    String orderList, boolean loadGroupCo, boolean extraFlag);
}
