/*
 * Carries the print settings for a report whose default title comes from the
 * "ce01_trdg.advancedShipOut" message key. The settings are boolean show/hide flags for logo,
 * code, descriptions, lot, expiry, total quantity, watermark and the packing, dimension, volume
 * and weight group, plus a unit-type string. Every value starts from its initializer and changes
 * only through a setter. The constructor registers the sort choices, and getTitle chooses between
 * a caller-set title and the localized default.
 */
package com.zaldator.erp.trdg.share.data.ireport.aso;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class AsoJrDto extends MacModuleReportDto {

    /**
     * Fixed serialization id; editing it stops instances serialized under the old id from
     * deserializing.
     */
    private static final long serialVersionUID = -9025286736644745761L;
    /**
     * The first six flags start true; prtTTLQty, the watermark and the four measure flags below
     * start false.
     */
    private boolean prtLogo = true;
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = true;
    private boolean prtLotno = true;
    private boolean prtExpDate = true;
    private boolean prtTTLQty = false;
    /**
     * Starts as "inputUnit" and is replaced as-is by setPrtUnitType, with no validation.
     */
    private String prtUnitType = "inputUnit";
    private boolean prtWaterMark_ = false;

    private boolean prtPacking = false;
    private boolean prtDimension = false;
    private boolean prtVolume = false;
    private boolean prtWeight = false;



    public AsoJrDto(){
        // Parallel arrays matched by position: "footer.itemNo" to "core.itemNo", "footer.proCode"
        // to "ce01_core.product".
        this.setSortOrderFields(
            new String[]{"footer.itemNo","footer.proCode"},
            new String[]{"core.itemNo","ce01_core.product"}
        );
    }

    @Override
    public String getDefaultTitle() {
        // The lookup uses this instance's language code, so the default title is localized per
        // report.
        return CawGlobal.getMess(this.getLangCode(),"ce01_trdg.advancedShipOut");

    }

    @Override
    public String getTitle() {
        // Returns the caller-set title when non-empty; for "" it returns the localized
        // advancedShipOut text.
        return !this.getReportTitle().isEmpty()?this.getReportTitle() : this.getDefaultTitle();
    }

    /**
     * Second reader of prtWaterMark_, alongside isPrtWaterMark_; only setPrtWaterMark_ writes the
     * field.
     */
    public boolean isPrtWaterMark() {
        return prtWaterMark_;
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

    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    public void setPrtWaterMark_(boolean prtWaterMark_) {
        this.prtWaterMark_ = prtWaterMark_;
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
