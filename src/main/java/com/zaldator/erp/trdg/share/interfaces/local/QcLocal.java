/*
 * Declares Qc footer, sample quantity and source lookups returning tables, plus checkQcRequired,
 * which returns a list of integers instead; all four methods are abstract.
 */
package com.zaldator.erp.trdg.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface QcLocal {
    List<SqlTable> getQcFooter(long beIdLong, long tranId, String tDate, SqlTable qcTbl, String date, String proid, long tEntId, long dummyLong, String otherKey, int isProd);

    SqlTable getSampleQty(long beId, String proId, String ids, int lotNum, double samps);

    SqlTable checkQcSource(long uId, long beId, String beIdCode);

    List<Integer> checkQcRequired(long checkQcId,long uId,String tranType, SqlTable tbl );
}
