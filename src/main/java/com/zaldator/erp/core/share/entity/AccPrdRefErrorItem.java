/*
 * Holds one serializable item with a module name, a record id and code, a period type, financial
 * year, period number, extra-period number and flag, and three dates. It has no logic. The
 * nine-argument constructor fills in the extra-period details with defaults, and the
 * eleven-argument constructor takes them explicitly.
 */
package com.zaldator.erp.core.share.entity;

import java.io.Serializable;
import java.util.Date;

public class AccPrdRefErrorItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String BtnIdPrefix = "btnAttSetGenFields_";

    private String module;
    private long id;
    private String code;
    private String accPrdType;
    private int finYear;
    private int accPrd;
    private int extraNo;
    /**
     * tDate is separate from startDate and endDate; no method here checks that it falls between
     * them or that start comes before end.
     */
    private Date tDate;
    private Date startDate;
    private Date endDate;
    private boolean isExtra;

    public AccPrdRefErrorItem() {
    }

    public AccPrdRefErrorItem(String module, long id, String code, String accPrdType, int finYear, int accPrd,
                              Date tDate, Date startDate, Date endDate) {
        // Passes extraNo 0 and isExtra false, so an item built this way only counts as extra once
        // setExtra(true) is called.
        this(module, id, code, accPrdType, finYear, accPrd, 0, tDate, startDate, endDate, false);
    }

    /**
     * Stores every argument as given, with no checks, so dates can be null and extraNo can be any
     * int.
     */
    public AccPrdRefErrorItem(String module, long id, String code, String accPrdType, int finYear, int accPrd,
                              int extraNo, Date tDate, Date startDate, Date endDate, boolean isExtra) {
        this.module = module;
        this.id = id;
        this.code = code;
        this.accPrdType = accPrdType;
        this.finYear = finYear;
        this.accPrd = accPrd;
        this.extraNo = extraNo;
        this.tDate = tDate;
        this.startDate = startDate;
        this.endDate = endDate;
        this.isExtra = isExtra;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAccPrdType() {
        return accPrdType;
    }

    public void setAccPrdType(String accPrdType) {
        this.accPrdType = accPrdType;
    }

    public int getFinYear() {
        return finYear;
    }

    public void setFinYear(int finYear) {
        this.finYear = finYear;
    }

    public int getAccPrd() {
        return accPrd;
    }

    public void setAccPrd(int accPrd) {
        this.accPrd = accPrd;
    }

    /**
     * With the gettDate/settDate names, bean tools see this property as tDate.
     */
    public Date gettDate() {
        return tDate;
    }

    public void settDate(Date tDate) {
        this.tDate = tDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getExtraNo() {
        return extraNo;
    }

    /**
     * Bean tools see the isExtra field as the boolean property extra, paired with setExtra.
     */
    public boolean isExtra() {
        return isExtra;
    }

    public void setExtraNo(int extraNo) {
        this.extraNo = extraNo;
    }

    public void setExtra(boolean extra) {
        isExtra = extra;
    }
}
