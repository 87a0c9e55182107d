/*
 * Defines the accounting module's error catalogue as enum constants, each pairing a numeric id,
 * the HTTP status to answer with, a short English info text and a message key for localised text.
 * Callers read these through the ICawMsg interface, and getMsgKey derives a second, id-based key
 * from the shared prefix.
 */
package com.zaldator.erp.ac.share;

import com.zaldator.core.share.message.ICawMsg;

import javax.ws.rs.core.Response;

/**
 * error types
 *
 */
public enum AcError implements ICawMsg {
    //invalid logic 10000+
    //10000
    VOID_MESSAGE(10000, Response.Status.BAD_REQUEST, "invalid logic", "ce01_ac.voidDateARError"),
    //10001
    JL_BALANCE(10001, Response.Status.BAD_REQUEST, "invalid logic", "ce01_ac.jlBalanceError"),
    //10002
    VOUCHER_AMT_FORMULA_ERROR(10002, Response.Status.BAD_REQUEST,
            "Voucher Amt Formula Error", "ce01_ac.amtFormulaCalcError"),
    //130003
    VOUCHER_DOMAMT_FORMULA_ERROR(130003, Response.Status.BAD_REQUEST,
            "Voucher DomAmt Formula Error", "ce01_ac.domAmtFormulaCalcError"),
    //130004
    VOUCHER_C_D_FORMULA_ERROR(130004, Response.Status.BAD_REQUEST,
            "Voucher c_d Formula Error", "ce01_ac.cdFormulaCalcError"),
    //130005
    NOTCOREACCARAPINDISC(130005, Response.Status.BAD_REQUEST, "Account Error", "ce01_ac.onlyCorrAccARAP"),
    //13006
    NOTGROUPACC(13006, Response.Status.BAD_REQUEST, "Account Error", "ce01_core.cannotBeGroupAcc"),
    //13007
    VOUCHER_USED(13007, Response.Status.BAD_REQUEST, "Account Error", "ce01_ac.voucherUsedAlert"),

    //Rule setting 14000+
    //14001
    FINANCE_FILE_NOT_SET(14001, Response.Status.BAD_REQUEST, "Finance file not set", "ce01_ac.financeSettingNotSet"),
    //14002
    VOUCHER_RULE_NOT_SET(14002, Response.Status.BAD_REQUEST, "Voucher rule not set", "ce01_ac.voucherRuleAcNotSet"),
    //14003
    BSFLOW_SOURCE_NOT_SET(14003, Response.Status.BAD_REQUEST,"Business Process (Finance) not set", "ce01_ac.bsFlowSourceNotSet"),

    //14004
    FINANCE_FIE_NOT_SET(14004, Response.Status.BAD_REQUEST, "Finance file not set", "ce01_ac.financeSettingNotSet");


    /**
     * The constructor sets all four values once per constant; because an enum constant is a single
     * JVM-wide instance, any setter call below changes what every later user of that constant
     * sees.
     */
    private int errorId;
    private Response.Status status;
    private String info = "";
    private String mess = "";
    /**
     * Shared prefix for getMsgKey; it ends in an underscore, unlike the dotted keys stored in
     * mess.
     */
    private static String errorKey = "ce01_ac_";
    AcError(int errorId, Response.Status status, String info, String mess) {
        this.errorId = errorId;
        this.status = status;
        this.info = info;
        this.mess = mess;
    }

    @Override
    public int getErrorId() {
        return errorId;
    }

    @Override
    public void setErrorId(int errorId) {
        this.errorId = errorId;
    }

    @Override
    public Response.Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(Response.Status status) {
        this.status = status;
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public String getMess() {
        return mess;
    }

    @Override
    public void setMess(String mess) {
        this.mess = mess;
    }

    /**
     * Joins the prefix and the id with no separator, so JL_BALANCE gives "ce01_ac_10001";
     * FINANCE_FILE_NOT_SET and FINANCE_FIE_NOT_SET share one mess key but still get distinct keys
     * here, 14001 and 14004.
     */
    @Override
    public String getMsgKey() {
        return errorKey + errorId;
    }


}
