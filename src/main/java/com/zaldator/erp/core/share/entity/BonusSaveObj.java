/*
 * Gathers the inputs for one bonus-point save. These cover who it is for (customer, beId, staff,
 * member code and card), the action, direction, points and amount, the effective and expiry dates,
 * and where the request came from (app, platform, source transaction, url, host, shop and pc
 * numbers). Every field starts with a declared default (empty strings, zeros and two DateLib
 * dates), so callers only set the fields they need.
 */
package com.zaldator.erp.core.share.entity;

import com.zaldator.core.share.lib.DateLib;

import java.io.Serializable;
import java.util.Date;

/**
 * BonusSaveObj holds the parameters for saving bonus points
 */
public class BonusSaveObj implements Serializable {
    private static final long serialVersionUID = -373432211397446325L;

    /**
     * Ids default to 0; nothing here checks that any of them is set before the object is used.
     */
    private long cusId = 0;
    private long beId = 0;
    private long staffId = 0;
    private String memCode = "";
    private String action = "";
    /**
     * direction is an int that starts at 0; the class does not limit it to any set of values.
     */
    private int direction = 0;
    /**
     * The points value and amt are doubles, so fractional values are kept as given.
     */
    private double bonusPt = 0;
    /**
     * effDate defaults to DateLib.getEmptyTime() and expDate to DateLib.getMaxDate(); no check
     * keeps effDate before expDate.
     */
    private Date effDate = DateLib.getEmptyTime();
    private Date expDate = DateLib.getMaxDate();
    /**
     * The source fields start as empty strings; the setters accept any string, including null, in
     * their place.
     */
    private String sourceApp = "";
    private String sourcePlatform = "";
    private String sourceTranNo = "";
    private String sourceTranType = "";
    private long sourceTranId = 0;
    private String remarks = "";
    /**
     * url and hostname, like shopNo and pcNo, are plain strings with no format check.
     */
    private String url = "";
    private String hostname = "";
    private String shopNo = "";
    private String pcNo = "";
    private String memCardNo = "";
    private double amt = 0;
    /**
     * rpId is a long that defaults to 0, like the other ids.
     */
    private long rpId = 0;

    /**
     * Leaves every field at its declared default; values are filled in through the setters.
     */
    public BonusSaveObj() {
    }

    public long getCusId() {
        return cusId;
    }

    public void setCusId(long cusId) {
        this.cusId = cusId;
    }

    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

    public long getStaffId() {
        return staffId;
    }

    public void setStaffId(long staffId) {
        this.staffId = staffId;
    }

    public String getMemCode() {
        return memCode;
    }

    public void setMemCode(String memCode) {
        this.memCode = memCode;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public double getBonusPt() {
        return bonusPt;
    }

    public void setBonusPt(double bonusPt) {
        this.bonusPt = bonusPt;
    }

    public Date getEffDate() {
        return effDate;
    }

    /**
     * Any Date is accepted, including null, which replaces the empty-time default.
     */
    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }

    public Date getExpDate() {
        return expDate;
    }

    public void setExpDate(Date expDate) {
        this.expDate = expDate;
    }

    public String getSourceApp() {
        return sourceApp;
    }

    public void setSourceApp(String sourceApp) {
        this.sourceApp = sourceApp;
    }

    public String getSourcePlatform() {
        return sourcePlatform;
    }

    public void setSourcePlatform(String sourcePlatform) {
        this.sourcePlatform = sourcePlatform;
    }

    public String getSourceTranNo() {
        return sourceTranNo;
    }

    public void setSourceTranNo(String sourceTranNo) {
        this.sourceTranNo = sourceTranNo;
    }

    public String getSourceTranType() {
        return sourceTranType;
    }

    public void setSourceTranType(String sourceTranType) {
        this.sourceTranType = sourceTranType;
    }

    public long getSourceTranId() {
        return sourceTranId;
    }

    public void setSourceTranId(long sourceTranId) {
        this.sourceTranId = sourceTranId;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getShopNo() {
        return shopNo;
    }

    public void setShopNo(String shopNo) {
        this.shopNo = shopNo;
    }

    public String getPcNo() {
        return pcNo;
    }

    public void setPcNo(String pcNo) {
        this.pcNo = pcNo;
    }

    public String getMemCardNo() {
        return memCardNo;
    }

    public void setMemCardNo(String memCardNo) {
        this.memCardNo = memCardNo;
    }

    public double getAmt() {
        return amt;
    }

    public void setAmt(double amt) {
        this.amt = amt;
    }

    public long getRpId() {
        return rpId;
    }

    public void setRpId(long rpId) {
        this.rpId = rpId;
    }

}
