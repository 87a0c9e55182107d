/*
 * Declares generate, delete and load operations. Each returns an untyped Object, so callers have
 * to cast the result to use it as a specific type.
 */
package com.zaldator.erp.ac.share.interfaces.local;

public interface GenPayLocal {

    Object genPR(long beId, long prodId, long periodId, String idcNo, long accId, long sodId, String doneDate, boolean isAll);

    Object deletePR(long beId, long formatId, long quotId, long compId);

    Object loadPR(long beId, long empId, long acccode, String docType, long voucherNoId, long idSup, long prodId, String isLocked);

}
