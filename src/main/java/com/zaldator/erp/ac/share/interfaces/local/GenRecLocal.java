/*
 * Declares generate, delete and load operations with untyped Object results, laid out the same way
 * as GenPayLocal.
 */
package com.zaldator.erp.ac.share.interfaces.local;

public interface GenRecLocal {

    Object genRR(long beId, long docId, long periodId, String idcNo, long formatId, long soId, String orderYear, boolean isAll);

    Object deleteRR(long beId, long custId, long acccoderr, long recId);

    Object loadRR(long beId, long empId2, long acccoderp, String docType, long voucherNoId, long custId, long prodId, String isLocked);

}
