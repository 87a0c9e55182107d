/*
 * Carries the print settings for one report. These are boolean show/hide flags, a unit-type string
 * and a photos-per-row string, each starting from the default in its initializer and changed only
 * through its setter. The constructor registers the sort choices. getTitle picks a caller-set
 * report title over the localized default, which is read with the "ce01_trdg.GRN" message key.
 */
package com.zaldator.erp.trdg.share.data.ireport.an;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class AnJrDto extends MacModuleReportDto {

    /**
     * Fixed serialization id; changing it makes earlier serialized instances of this class fail to
     * deserialize.
     */
    private static final long serialVersionUID = 2450871386698399190L;
    /**
     * The flags from prtLogo to prtExpDate start true; the later flags start false, except
     * rightCost, which starts true.
     */
    private boolean prtLogo = true;
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = true;
    private boolean prtLotno = true;
    private boolean prtExpDate = true;
    private boolean prtTTLQty = false;
    /**
     * Free-form string with default "inputUnit"; setPrtUnitType stores whatever it is given
     * without checking it.
     */
    private String prtUnitType = "inputUnit";
    private boolean prtPhoto_ = false;
    /**
     * Held as text but read as a number by getPhoto, so it must hold a parseable integer such as
     * the default "3".
     */
    private String photosPerRow = "3";
    private boolean rightCost = true;
    private boolean prtWaterMark_ = false;
    private boolean prtChargeDisc = false;

    private boolean prtPacking = false;
    private boolean prtDimension = false;
    private boolean prtVolume = false;
    private boolean prtWeight = false;

    public AnJrDto(){
        // Two parallel arrays whose entries pair up by position: "footer.itemNo" with
        // "core.itemNo", and "footer.proCode" with "ce01_core.product".
        this.setSortOrderFields(
            new String[]{"footer.itemNo","footer.proCode"},
            new String[]{"core.itemNo","ce01_core.product"}
        );
    }

    @Override
    public String getDefaultTitle() {
        // Looks up the key for this instance's own language code, so the same key gives a
        // different string for each language.
        return CawGlobal.getMess(this.getLangCode(),"ce01_trdg.GRN");

    }

    @Override
    public String getTitle() {
        // An empty custom title falls back to the default. If getReportTitle() returns "", the
        // result is getDefaultTitle(); a non-empty title such as "Receipt A" is returned
        // unchanged.
        return !this.getReportTitle().isEmpty()?this.getReportTitle() : this.getDefaultTitle();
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

    public boolean isPrtLotno() {
        return prtLotno;
    }

    public void setPrtLotno(boolean prtLotno) {
        this.prtLotno = prtLotno;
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

    public String getPhotosPerRow() {
        return photosPerRow;
    }

    public void setPhotosPerRow(String photosPerRow) {
        this.photosPerRow = photosPerRow;
    }

    public boolean isRightCost() {
        return rightCost;
    }

    public void setRightCost(boolean rightCost) {
        this.rightCost = rightCost;
    }

    public boolean isPrtChargeDisc() {
        return prtChargeDisc;
    }

    public void setPrtChargeDisc(boolean prtChargeDisc) {
        this.prtChargeDisc = prtChargeDisc;
    }

    /**
     * isPrtPhoto_ and isPrtPhoto both read prtPhoto_, and setPrtPhoto_ is the only method that
     * writes it.
     */
    public boolean isPrtPhoto_() {
        return prtPhoto_;
    }

    public void setPrtPhoto_(boolean prtPhoto_) {
        this.prtPhoto_ = prtPhoto_;
    }

    public boolean isPrtPhoto() {
        return prtPhoto_;
    }

    /**
     * Converts photosPerRow with Integer.parseInt: the default "3" gives 3, while a non-numeric or
     * null value throws NumberFormatException here, not when it is set.
     */
    public int getPhoto() {
        return Integer.parseInt(photosPerRow);
    }

    /**
     * As with the photo flag, the watermark field has two readers, isPrtWaterMark_ and
     * isPrtWaterMark, and one writer, setPrtWaterMark_.
     */
    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    public void setPrtWaterMark_(boolean prtWaterMark_) {
        this.prtWaterMark_ = prtWaterMark_;
    }

    public boolean isPrtWaterMark() {
        return prtWaterMark_;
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

    public boolean isPrtExpDate() {
        return prtExpDate;
    }

    public void setPrtExpDate(boolean prtExpDate) {
        this.prtExpDate = prtExpDate;
    }
}
