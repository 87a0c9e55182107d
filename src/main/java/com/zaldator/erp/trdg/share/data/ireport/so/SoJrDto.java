/*
 * Holds the option set for a report whose default title is the message under key
 * ce01_trdg.salesOrder: flags and string settings with preset defaults, each behind an is/get and
 * set pair. The constructor registers sort fields with the parent report DTO, getTitle prefers a
 * user-set title over the localised default, and getPhoto turns the text field photosPerRow into a
 * number on every call. Options do not depend on each other here, and prtPhoto_ and prtWaterMark_
 * each also have a second getter without the underscore.
 */
package com.zaldator.erp.trdg.share.data.ireport.so;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class SoJrDto extends MacModuleReportDto {
    private static final long serialVersionUID= 2450871386698399190L;

    /**
     * prtSmark, prtNetup and prtTTLQty start false; the other flags in this group start true.
     */
    private boolean prtLogo = true;
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = true;
    private boolean prtSmark = false;
    private boolean prtDisc = true;
    private boolean prtNetup = false;
    private boolean prtTTLQty = false;
    private String prtUnitType = "inputUnit";
    private boolean prtChargeDisc = true;
    private String sayTotallang = "en";

    /**
     * Every flag in this group starts false.
     */
    private boolean prtCusShip = false;
    private boolean prtPacking = false;
    private boolean prtDimension = false;
    private boolean prtVolume = false;
    private boolean prtWeight = false;

    private boolean prtPhoto_ = false;
    /**
     * Kept as text with default 3; getPhoto parses it into an int when read.
     */
    private String photosPerRow = "3";
    private boolean prtWaterMark_ = false;
    /**
     * rightPrice and prtSayTotal start true, prtPhoto_ and prtWaterMark_ start false.
     */
    private boolean rightPrice = true;
    private boolean prtSayTotal = true;

    /**
     * The three flags start false and are set independently; turning on prtOEM leaves prtOEMBompt
     * and prtOEMBomt unchanged.
     */
    private boolean prtOEM = false;
    private boolean prtOEMBompt = false;
    private boolean prtOEMBomt = false;

    public SoJrDto() {
        // Parallel arrays: sot.itemNo pairs with core.itemNo and sot.proCode with
        // ce01_core.product, so their order must stay matched.
        setSortOrderFields(new String[]{"sot.itemNo","sot.proCode"}, new String[]{"core.itemNo","ce01_core.product"});
    }

    @Override
    public String getDefaultTitle() {
        // Looked up with getLangCode on each call, so the default title follows the report's
        // current language.
        return CawGlobal.getMess(getLangCode(), "ce01_trdg.salesOrder");
    }

    @Override
    public String getTitle() {
        // A non-empty report title is returned as is; an empty one falls back to the localised
        // default.
        return !(getReportTitle().isEmpty()) ? getReportTitle() : getDefaultTitle();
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

    public boolean isPrtSmark() {
        return prtSmark;
    }

    public void setPrtSmark(boolean prtSmark) {
        this.prtSmark = prtSmark;
    }

    public boolean isPrtTTLQty() {
        return prtTTLQty;
    }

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

    public String getSayTotallang() {
        return sayTotallang;
    }

    public void setSayTotallang(String sayTotallang) {
        this.sayTotallang = sayTotallang;
    }

    public boolean isPrtCusShip() {
        return prtCusShip;
    }

    public void setPrtCusShip(boolean prtCusShip) {
        this.prtCusShip = prtCusShip;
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

    public String getPhotosPerRow() {
        return photosPerRow;
    }

    /**
     * Stores any string without checking that it is a number; a bad value only shows up later,
     * when getPhoto parses it.
     */
    public void setPhotosPerRow(String photosPerRow) {
        this.photosPerRow = photosPerRow;
    }

    public boolean isRightPrice() {
        return rightPrice;
    }

    public void setRightPrice(boolean rightPrice) {
        this.rightPrice = rightPrice;
    }

    public boolean isPrtPhoto_() {
        return prtPhoto_;
    }

    public void setPrtPhoto_(boolean prtPhoto_) {
        this.prtPhoto_ = prtPhoto_;
    }

    /**
     * Same field as isPrtPhoto_, without the underscore; change it through setPrtPhoto_.
     */
    public boolean isPrtPhoto() {
        return prtPhoto_;
    }

    public int getPhoto() {
        // Parses on every call: the default 3 gives 3, while a value such as three, one with
        // spaces, or null makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(photosPerRow);
    }

    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    public void setPrtWaterMark_(boolean prtWaterMark_) {
        this.prtWaterMark_ = prtWaterMark_;
    }

    /**
     * Same field as isPrtWaterMark_, without the underscore; it has no setter of its own.
     */
    public boolean isPrtWaterMark() {
        return prtWaterMark_;
    }

    public boolean isPrtSayTotal() {
        return prtSayTotal;
    }

    public void setPrtSayTotal(boolean prtSayTotal) {
        this.prtSayTotal = prtSayTotal;
    }

    public boolean isPrtOEMBompt() {
        return prtOEMBompt;
    }

    public void setPrtOEMBompt(boolean prtOEMBompt) {
        this.prtOEMBompt = prtOEMBompt;
    }

    public boolean isPrtOEMBomt() {
        return prtOEMBomt;
    }

    public void setPrtOEMBomt(boolean prtOEMBomt) {
        this.prtOEMBomt = prtOEMBomt;
    }

    public boolean isPrtOEM() {
        return prtOEM;
    }

    public void setPrtOEM(boolean prtOEM) {
        this.prtOEM = prtOEM;
    }
}
