/*
 * Declares sales footer, update-list and free-quantity lookups; getSalesFooter returns a list of
 * tables, the other two a single SqlTable each.
 */
package com.zaldator.erp.trdg.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface SalesLocal {
    List<SqlTable> getSalesFooter(long uId, long beId, String asAt, SqlTable detail, long rsId, long proId,
                                  String id, long lotno, String tranType, int dummy, int updDist);
    SqlTable getUpdateUplist(long beId, String proSql,String restTxt);
    SqlTable getFreeQty(long beId, long proId, String taggingtxt, String asAt, long dummy, String id);
}
