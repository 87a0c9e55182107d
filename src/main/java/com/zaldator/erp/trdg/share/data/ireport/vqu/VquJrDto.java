/*
 * Holds the print options for one report type: flags for which parts print (logo, code,
 * descriptions, discounts, totals, shipping code, packing, size details and photos) and three text
 * settings (unit type, the language for the spelled-out total, and photos per row). Each field has
 * a plain getter and setter with no checks. The constructor registers the sort fields. getTitle
 * falls back to a localized default. getPhoto parses the photos-per-row text whenever it is
 * called. The photo and watermark flags each have an extra getter name that reads the same field.
 */
package com.zaldator.erp.trdg.share.data.ireport.vqu;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class VquJrDto extends MacModuleReportDto {
    private static final long serialVersionUID = 1384633420947168586L;
    /**
     * Starting state: logo, code, both descriptions, discount, rightPrice, prtSayTotal and
     * prtChargeDisc are true. The other flags, including packing, dimension, volume, weight, photo
     * and shipping code, are false.
     */
    private boolean prtLogo = true;
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = true;
    private boolean prtDisc = true;
    private boolean prtTTLQty = false;
    /**
     * Unchecked text, like sayTotallang below; the setters store any string, null included.
     */
    private String prtUnitType = "inputUnit";
    private String sayTotallang = "en";
    private boolean prtWaterMark_ = false;
    private boolean rightPrice = true;
    private boolean prtNetup = false;
    private boolean prtSayTotal = true;
    private boolean prtShipCode = false;
    private boolean prtChargeDisc = true;
    private boolean prtPacking = false;
    private boolean prtDimension = false;
    private boolean prtVolume = false;
    private boolean prtWeight = false;
    private boolean prtPhoto_ = false;
    /**
     * Numeric text read by getPhoto. It must hold a decimal integer, or getPhoto throws.
     */
    private String photosPerRow = "3";

    public VquJrDto() {
        // Two vqut-prefixed paths paired by position with the same two keys that the other report
        // DTOs use.
        this.setSortOrderFields(new String[]{"vqut.itemNo", "vqut.proCode"}, new String[]{"core.itemNo", "ce01_core.product"});
    }

    public String getDefaultTitle() {
        // Message key "ce01_trdg.purchaseQuotation" is resolved with the inherited language code.
        return CawGlobal.getMess(getLangCode(), "ce01_trdg.purchaseQuotation");
    }

    public String getTitle() {
        // Example: a report title of "" returns getDefaultTitle(). A non-empty title is returned
        // as it is, and a null one would make isEmpty throw.
        return this.getReportTitle().isEmpty() ? this.getDefaultTitle() : this.getReportTitle();
    }

    /**
     * Reads prtPhoto_, the same field as isPrtPhoto_(); setPrtPhoto_ changes both.
     */
    public boolean isPrtPhoto() {
        return prtPhoto_;
    }

    public int getPhoto(){
        // Converts photosPerRow on each call: the default "3" gives 3. Null, blank or non-digit
        // text throws NumberFormatException. Zero and negative numbers pass through unchanged.
        return Integer.parseInt(photosPerRow);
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

    public boolean isPrtTTLQty() {
        return prtTTLQty;
    }

    public void setPrtTTLQty(boolean prtTTLQty) {
        this.prtTTLQty = prtTTLQty;
    }

    public String getPrtUnitType() {
        return prtUnitType;
    }

    public void setPrtUnitType(String prtUnitType) {
        this.prtUnitType = prtUnitType;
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

    public boolean isPrtNetup() {
        return prtNetup;
    }

    public void setPrtNetup(boolean prtNetup) {
        this.prtNetup = prtNetup;
    }

    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    /**
     * The only writer of prtWaterMark_, which both watermark getters return.
     */
    public void setPrtWaterMark_(boolean wrtWaterMark) {
        this.prtWaterMark_ = wrtWaterMark;
    }

    public boolean isPrtWaterMark() {
        return prtWaterMark_;
    }


    public boolean isPrtSayTotal() {
        return prtSayTotal;
    }

    public void setPrtSayTotal(boolean prtSayTotal) {
        this.prtSayTotal = prtSayTotal;
    }

    public boolean isPrtChargeDisc() {
        return prtChargeDisc;
    }

    public void setPrtChargeDisc(boolean prtChargeDisc) {
        this.prtChargeDisc = prtChargeDisc;
    }

    public boolean isPrtPacking() {
        return prtPacking;
    }

    public boolean isPrtDimension() {
        return prtDimension;
    }

    public boolean isPrtVolume() {
        return prtVolume;
    }

    public boolean isPrtWeight() {
        return prtWeight;
    }

    public boolean isPrtPhoto_() {
        return prtPhoto_;
    }

    public String getPhotosPerRow() {
        return photosPerRow;
    }

    /**
     * The setters for packing, dimension, volume, weight, photo and photos per row follow their
     * getters, but they store values in the same unchecked way.
     */
    public void setPrtPacking(boolean prtPacking) {
        this.prtPacking = prtPacking;
    }

    public void setPrtDimension(boolean prtDimension) {
        this.prtDimension = prtDimension;
    }

    public void setPrtVolume(boolean prtVolume) {
        this.prtVolume = prtVolume;
    }

    public void setPrtWeight(boolean prtWeight) {
        this.prtWeight = prtWeight;
    }

    public void setPrtPhoto_(boolean prtPhoto_) {
        this.prtPhoto_ = prtPhoto_;
    }

    /**
     * Any string is accepted here, and errors only appear when getPhoto parses it.
     */
    public void setPhotosPerRow(String photosPerRow) {
        this.photosPerRow = photosPerRow;
    }

    public boolean isPrtShipCode() {
        return prtShipCode;
    }

    public void setPrtShipCode(boolean prtShipCode) {
        // Shipping-code flag; it starts false, so it is printed only after this setter is called
        // with true.
        this.prtShipCode = prtShipCode;
    }
}
