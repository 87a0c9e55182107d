/*
 * Declares two operations that return Object. The deprecated genJl takes currCode, and getGenJLSql
 * takes voucherNoId in its place.
 */
package com.zaldator.erp.ac.share.interfaces.local;

public interface GenJlLocal {

    @Deprecated
    Object genJl(long beId, long recordId, String recordType, String currCode);

    Object getGenJLSql(long beId, long recordId, String recordType, String voucherNoId);

}
