/*
 * Forwards voucher void and unvoid requests, and the checks run before them, to the VoidUnvoid EJB
 * obtained from AcEJBLib, returning its CheckMsg.
 */
package com.zaldator.erp.ac.share.util;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.ac.share.interfaces.local.VoidUnvoidLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;

import java.util.Date;

public class VoucherUtil {
    /**
     * Uses DateLib.getEmptyTime() as the void date.
     */
    public static CheckMsg preVoidVoucherChecking(long uId, long beId, SqlEntity myEntity, String moduleName) {
        return preVoidVoucherChecking(uId, beId, myEntity, moduleName, DateLib.getEmptyTime());
    }

    public static CheckMsg preVoidVoucherChecking(long uId, long beId, SqlEntity myEntity, String moduleName, Date voidDate) {
        VoidUnvoidLocal voidEJB = AcEJBLib.getVoidUnvoidEJB();
        // When the EJB cannot be obtained, a newly constructed CheckMsg is returned and no check
        // is run.
        if (voidEJB == null) return new CheckMsg();
        return voidEJB.preVoidVoucherChecking(uId, beId, myEntity, moduleName, voidDate);
    }

    public static CheckMsg preUnvoidVoucherChecking(long beId, SqlEntity myEntity, String moduleName) {
        VoidUnvoidLocal voidEJB = AcEJBLib.getVoidUnvoidEJB();
        if (voidEJB == null) return new CheckMsg();
        return voidEJB.preUnvoidVoucherChecking(beId, myEntity, moduleName);
    }

    /**
     * needCheck defaults to true.
     */
    public static CheckMsg voidVoucher(long uId, long beId, SqlEntity myEntity, String moduleName, Date voidDate) {
        return voidVoucher(uId, beId, myEntity, moduleName, voidDate, true);
    }

    /**
     * needCheck is passed through to the EJB; without an EJB nothing is voided and a new CheckMsg
     * is returned.
     */
    public static CheckMsg voidVoucher(long uId, long beId, SqlEntity myEntity, String moduleName, Date voidDate, boolean needCheck) {
        VoidUnvoidLocal voidUnvoid = AcEJBLib.getVoidUnvoidEJB();
        if (voidUnvoid == null) return new CheckMsg();
        return voidUnvoid.voidVoucher(uId, beId, myEntity, moduleName, voidDate, needCheck);
    }

    /**
     * needCheck defaults to true.
     */
    public static CheckMsg unVoidVoucher(long uId, long beId, SqlEntity myEntity, String moduleName) {
        return unVoidVoucher(uId, beId, myEntity, moduleName, true);
    }

    /**
     * Without an EJB nothing is unvoided and a new CheckMsg is returned.
     */
    public static CheckMsg unVoidVoucher(long uId, long beId, SqlEntity myEntity, String moduleName, boolean needCheck) {
        VoidUnvoidLocal voidUnvoid = AcEJBLib.getVoidUnvoidEJB();
        if (voidUnvoid == null) return new CheckMsg();
        return voidUnvoid.unVoidVoucher(uId, beId, myEntity, moduleName, needCheck);
    }

}
