/*
 * Declares void and unvoid operations: pre-checks and main operations that return CheckMsg, a
 * canVoid check that returns a String, a code lookup, and two deprecated list-returning forms.
 * Each main operation has an overload that adds a boolean flag.
 */
package com.zaldator.erp.ac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

import java.util.Date;
import java.util.List;

public interface VoidUnvoidLocal {

    /**
     * Both deprecated methods return SqlTable lists, while the methods below take an SqlEntity and
     * return CheckMsg.
     */
    @Deprecated
    List<SqlTable> doVoid(long recordId, long costValMainId, long tranTypeId, String priceType, String toBatch, String fromBatch, String toPrdAcc, boolean isAll);

    @Deprecated
    List<SqlTable> doUnvoid(long beId, long mainId, long tranTypeId, String priceType, String srcMovePackId);

    String getGenCode(long beId, String docTypeId);

    String canVoid(SqlEntity voidUnvoidEntity);

    CheckMsg voidVoucher(long beId,long mainId,SqlEntity entity,String docName,Date currentDate);

    /**
     * Adds isVoidRelated to the five-argument voidVoucher.
     */
    CheckMsg voidVoucher(long beId,long mainId,SqlEntity entity,String docName,Date currentDate,boolean isVoidRelated);

    CheckMsg preVoidVoucherChecking(long beId,long mainId,SqlEntity entity,String docName,Date currentDate);

    CheckMsg unVoidVoucher(long beId, long mainId, SqlEntity entity, String docName);

    /**
     * Adds isUnvoidRelated to the four-argument unVoidVoucher.
     */
    CheckMsg unVoidVoucher(long beId, long mainId, SqlEntity entity, String docName,boolean isUnvoidRelated);

    /**
     * Unlike preVoidVoucherChecking, this pre-check takes no mainId and no date.
     */
    CheckMsg preUnvoidVoucherChecking(long beId, SqlEntity entity, String docName);
}
