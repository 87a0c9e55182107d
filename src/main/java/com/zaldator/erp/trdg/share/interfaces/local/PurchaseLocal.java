/*
 * Declares purchase lookups; getPurchaseFooter returns a list of tables, while the other two each
 * return one SqlTable, and all three are abstract.
 */
package com.zaldator.erp.trdg.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface PurchaseLocal {
    SqlTable getProPurInfo(long beId, String sqlId, String sqlCd);

    SqlTable getProMOQMPQTable(long beId, String proSql, String proId);

    List<SqlTable> getPurchaseFooter(long uId, long beId, String cur, SqlTable logTbl, long expId, long prodId, String sqlTxt, long refId, String agnId, int tranKey, int origin);
}
