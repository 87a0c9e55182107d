/*
 * Holds the option set for a report whose default title is the message under key
 * ce01_trdg.salesInvoice, each option being a field with a preset default that a matching is/get
 * and set pair reads and replaces. The constructor registers the default sort fields with the
 * parent report DTO, and getTitle chooses between a user-set report title and the localised
 * default. No method here checks or links the options to one another, so each setter changes
 * exactly one value.
 */
package com.zaldator.erp.trdg.share.data.ireport.siso;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class SisoJrDto extends MacModuleReportDto {
    private static final long serialVersionUID = 6779562093542318835L;

    /**
     * In this first group prtSmark, prtNetup, prtDomAmt, prtTTLQty, prtHpInfo, prtHpRate,
     * prtWaterMark_ and prtNetamt start false and the rest start true, so a new instance returns
     * these values until a setter runs.
     */
    private boolean prtLocal = true;
    private boolean prtLogo = true;
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = true;
    private boolean prtSmark = false;
    private boolean prtDisc = true;
    private boolean prtNetup = false;
    private boolean prtDomAmt = false;
    private boolean prtDnno = true;
    private boolean prtTTLQty = false;
    /**
     * Default inputUnit; setPrtUnitType stores whatever string it gets, null included, without
     * checking it against any set of values.
     */
    private String prtUnitType = "inputUnit";
    private boolean prtChargeDisc = true;
    private boolean prtHpInfo = false;
    private boolean prtHpRate = false;
    /**
     * Default en, kept as a free string with no validation in this class.
     */
    private String sayTotallang = "en";
    private boolean prtWaterMark_ = false;
    private boolean rightPrice = true;
    private boolean prtNetamt = false;

    /**
     * All of these start false except prtSayTotal, which starts true.
     */
    private boolean prtCusShip = false;
    private boolean prtSayTotal = true;
    private boolean prtPacking = false;
    private boolean prtDimension = false;
    private boolean prtVolume = false;
    private boolean prtWeight = false;

    /**
     * Both start true, unlike most of the group above them.
     */
    private boolean prtLotno = true;
    private boolean prtExpDate = true;


    public SisoJrDto() {
        // The two arrays are given in parallel, so sit.itemNo pairs with core.itemNo and
        // sit.proCode with ce01_core.product; keep their order matched when adding or removing a
        // sort field.
        setSortOrderFields(new String[]{"sit.itemNo","sit.proCode"}, new String[]{"core.itemNo","ce01_core.product"});
    }

    @Override
    public String getDefaultTitle() {
        // The message is looked up with getLangCode on each call, so the default title follows the
        // report's current language instead of being fixed when the object is built.
        return CawGlobal.getMess(getLangCode(), "ce01_trdg.salesInvoice");
    }

    @Override
    public String getTitle() {
        // A non-empty report title wins: a title of Custom returns Custom, while an empty title
        // falls back to the localised default.
        return !(getReportTitle().isEmpty()) ? getReportTitle() : getDefaultTitle();
    }

    public boolean isPrtLocal() {
        return prtLocal;
    }

    public void setPrtLocal(boolean prtLocal) {
        this.prtLocal = prtLocal;
    }

    public boolean isPrtLogo() {
        return prtLogo;
    }

    public void setPrtLogo(boolean prtLogo) {
        this.prtLogo = prtLogo;
    }

    public boolean isPrtCode() {
        return prtCode;
    }

    public void setPrtCode(boolean prtCode) {
        this.prtCode = prtCode;
    }

    public boolean isPrtBDesc() {
        return prtBDesc;
    }

    public void setPrtBDesc(boolean prtBDesc) {
        this.prtBDesc = prtBDesc;
    }

    public boolean isPrtDDesc() {
        return prtDDesc;
    }

    public void setPrtDDesc(boolean prtDDesc) {
        this.prtDDesc = prtDDesc;
    }

    public boolean isPrtDisc() {
        return prtDisc;
    }

    public void setPrtDisc(boolean prtDisc) {
        this.prtDisc = prtDisc;
    }

    public boolean isPrtNetup() {
        return prtNetup;
    }

    public void setPrtNetup(boolean prtNetup) {
        this.prtNetup = prtNetup;
    }

    public boolean isPrtDomAmt() {
        return prtDomAmt;
    }

    public void setPrtDomAmt(boolean prtDomAmt) {
        this.prtDomAmt = prtDomAmt;
    }

    public boolean isPrtSmark() {
        return prtSmark;
    }

    public void setPrtSmark(boolean prtSmark) {
        this.prtSmark = prtSmark;
    }

    public boolean isPrtDnno() {
        return prtDnno;
    }

    public void setPrtDnno(boolean prtDnno) {
        this.prtDnno = prtDnno;
    }

    public boolean isPrtTTLQty() {
        return prtTTLQty;
    }

    /**
     * The parameter is named prtTTOQty, but it writes prtTTLQty, the same field isPrtTTLQty reads.
     */
    public void setPrtTTLQty(boolean prtTTOQty) {
        this.prtTTLQty = prtTTOQty;
    }

    public String getPrtUnitType() {
        return prtUnitType;
    }

    public void setPrtUnitType(String prtUnitType) {
        this.prtUnitType = prtUnitType;
    }

    public boolean isPrtChargeDisc() {
        return prtChargeDisc;
    }

    public void setPrtChargeDisc(boolean prtChargeDisc) {
        this.prtChargeDisc = prtChargeDisc;
    }

    public boolean isPrtHpInfo() {
        return prtHpInfo;
    }

    public void setPrtHpInfo(boolean prtHpInfo) {
        this.prtHpInfo = prtHpInfo;
    }

    public boolean isPrtHpRate() {
        return prtHpRate;
    }

    public void setPrtHpRate(boolean prtHpRate) {
        this.prtHpRate = prtHpRate;
    }

    public String getSayTotallang() {
        return sayTotallang;
    }

    public void setSayTotallang(String sayTotallang) {
        this.sayTotallang = sayTotallang;
    }

    public boolean isRightPrice() {
        return rightPrice;
    }

    public void setRightPrice(boolean rightPrice) {
        this.rightPrice = rightPrice;
    }

    public boolean isPrtNetamt() {
        return prtNetamt;
    }

    public void setPrtNetamt(boolean prtNetamt) {
        this.prtNetamt = prtNetamt;
    }

    /**
     * One of two getters over the same prtWaterMark_ field; this one matches the setter name.
     */
    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    public void setPrtWaterMark_(boolean prtWaterMark_) {
        this.prtWaterMark_ = prtWaterMark_;
    }

    /**
     * Same field as isPrtWaterMark_, exposed without the underscore; it has no setter of its own,
     * so change the value through setPrtWaterMark_.
     */
    public boolean isPrtWaterMark() {
        return prtWaterMark_;
    }

    public boolean isPrtCusShip() {
        return prtCusShip;
    }

    public void setPrtCusShip(boolean prtCusShip) {
        this.prtCusShip = prtCusShip;
    }

    public boolean isPrtSayTotal() {
        return prtSayTotal;
    }

    public void setPrtSayTotal(boolean prtSayTotal) {
        this.prtSayTotal = prtSayTotal;
    }

    public boolean isPrtPacking() {
        return prtPacking;
    }

    public void setPrtPacking(boolean prtPacking) {
        this.prtPacking = prtPacking;
    }

    public boolean isPrtDimension() {
        return prtDimension;
    }

    public void setPrtDimension(boolean prtDimension) {
        this.prtDimension = prtDimension;
    }

    public boolean isPrtVolume() {
        return prtVolume;
    }

    public void setPrtVolume(boolean prtVolume) {
        this.prtVolume = prtVolume;
    }

    public boolean isPrtWeight() {
        return prtWeight;
    }

    public void setPrtWeight(boolean prtWeight) {
        this.prtWeight = prtWeight;
    }

    public boolean isPrtLotno() {
        return prtLotno;
    }

    public void setPrtLotno(boolean prtLotno) {
        this.prtLotno = prtLotno;
    }

    public boolean isPrtExpDate() {
        return prtExpDate;
    }

    public void setPrtExpDate(boolean prtExpDate) {
        this.prtExpDate = prtExpDate;
    }
}
