/*
 * Stores the print settings for another report form. The constructor registers item number and
 * product as sort fields, and the title is the report title when non-empty, otherwise a localized
 * default. It has more switches than the purchase-return form, covering shipping, packing,
 * dimension, volume, weight and photos, plus several string settings. Photos per row is kept as a
 * String and converted to an int only when getPhoto is called. Two fields ending in an underscore
 * each have an extra getter without the underscore.
 */
package com.zaldator.erp.trdg.share.data.ireport.pso;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class PsoJrDto extends MacModuleReportDto {

    private static final long serialVersionUID = 2450871386698399190L;


    public PsoJrDto() {
        super();
        // Same layout as the purchase-return DTO but with the sot alias: each array holds item
        // number then product, at matching positions.
        setSortOrderFields(
                new String[]{"sot.itemNo","sot.proCode"},
                new String[]{"core.itemNo","ce01_core.product"}
        );
    }

    @Override
    public String getDefaultTitle() {
        // Resolved in the language from getLangCode.
        return CawGlobal.getMess(getLangCode(),"ce01_trdg.pso");
    }

    @Override
    public String getTitle() {
        // An empty report title falls through to the localized default; any other value is
        // returned unchanged.
        if (!getReportTitle().isEmpty()) {
            return getReportTitle();
        }
        return getDefaultTitle();
    }

    /**
     * Starting values: only logo, code, both descriptions and rightPrice are on; every other
     * switch starts off, including discount and charge discount, which the purchase-return form
     * starts on.
     */
    private boolean prtLogo = true;
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = true;
    private boolean prtDisc = false;
    private boolean prtNetup = false;
    private boolean prtSmark = false;
    private boolean prtTTLQty = false;
    /**
     * Free-text settings with no validation in their setters; they start as "inputUnit" and "en".
     */
    private String prtUnitType = "inputUnit";
    private boolean prtChargeDisc = false;
    private String sayTotallang = "en";
    private boolean prtCusShip = false;
    private boolean prtPacking = false;
    private boolean prtDimension = false;
    private boolean prtVolume = false;
    private boolean prtWeight = false;
    private boolean prtPhoto_ = false;
    /**
     * Held as text, so setPhotosPerRow accepts any string; only getPhoto needs it to be an
     * integer.
     */
    private String photosPerRow = "3";
    private boolean prtWaterMark_ = false;
    private boolean rightPrice = true;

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

    public void setPrtTTLQty(boolean prtTTLQty) {
        this.prtTTLQty = prtTTLQty;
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
     * Reads the same prtPhoto_ field as isPrtPhoto_; there is no setter under this name.
     */
    public boolean isPrtPhoto() {
        return prtPhoto_;
    }

    /**
     * Parses photosPerRow on every call, for example "3" gives 3. A non-numeric value such as
     * "three" makes Integer.parseInt throw NumberFormatException here, not in the setter.
     */
    public int getPhoto() {
        return Integer.parseInt(photosPerRow);
    }

    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    public void setPrtWaterMark_(boolean prtWaterMark_) {
        this.prtWaterMark_ = prtWaterMark_;
    }

    /**
     * Reads the same prtWaterMark_ field as isPrtWaterMark_, so both always agree; set it through
     * setPrtWaterMark_.
     */
    public boolean isPrtWaterMark() {
        return prtWaterMark_;
    }
}
