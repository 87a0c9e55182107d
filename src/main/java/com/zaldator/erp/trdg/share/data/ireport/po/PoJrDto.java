package com.zaldator.erp.trdg.share.data.ireport.po;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

/**
 * Used for IReport of the purchase order report
 *
 */
public class PoJrDto extends MacModuleReportDto {
    private static final long serialVersionUID = 8142728286130044585L;

    //report parameters
    /**
     * if display company logo
     */
    private boolean prtLogo = true;
    /**
     * if display product code
     */
    private boolean prtCode = true;
    /**
     * if display item business description
     */
    private boolean prtBDesc = true;
    /**
     * if display item document description
     */
    private boolean prtDDesc = true;
    /**
     * if display item smark value
     */
    private boolean prtSmark = false;
    /**
     * if display item discount rate
     */
    private boolean prtDisc = true;
    /**
     * if display item net unit price
     */
    private boolean prtNetup = false;
    /**
     * if display item total quantity
     */
    private boolean prtTTLQty = false;
    /**
     * can be inputUnit or baseUnit, indicates using the unit in input or the base unit
     */
    private String prtUnitType = "inputUnit";
    /**
     * if display detail charges
     */
    private boolean prtChargeDisc = true;
    /**
     * language of converted total words
     */
    private String sayTotallang = "en";
    /**
     * if display the item photos
     */
    private boolean prtPhoto_ = false;
    /**
     * the number of photos displayed per row
     */
    private String photosPerRow = "3";

    /**
     * if right align the unit cost
     */
    private boolean rightCost = true;
    /**
     * if print watermark
     */
    private boolean prtWaterMark_ = false;
    /**
     * if print the sayTotal, which has converted the total amount to words
     */
    private boolean prtSayTotal = true;
    /**
     * if print item packing
     */
    private boolean prtPacking = false;
    /**
     * if print item dimension
     */
    private boolean prtDimension = false;
    /**
     * if print item volume
     */
    private boolean prtVolume = false;
    /**
     * if print item weight
     */
    private boolean prtWeight = false;
    /**
     * if print shipping info
     */
    private boolean prtShipCode = false;


    public PoJrDto() {
        // The sort fields use the "pot." item prefix. Each entry pairs by index with the label key
        // in the second array, so the two arrays must stay equal in length and order.
        setSortOrderFields(new String[]{"pot.itemNo", "pot.proCode"}, new String[]{"core.itemNo", "ce01_core.product"});
    }

    @Override
    public String getDefaultTitle() {
        // The default title comes from the "ce01_trdg.purchaseOrder" message key in the report
        // language.
        return CawGlobal.getMess(getLangCode(), "ce01_trdg.purchaseOrder");
    }

    @Override
    public String getTitle() {
        // A non-empty user report title replaces the purchase order default. An empty one falls
        // back to it.
        return !getReportTitle().isEmpty() ? getReportTitle() : getDefaultTitle();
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

    public void setPrtTTLQty(boolean prtTTLQty) {
        this.prtTTLQty = prtTTLQty;
    }

    public String getPrtUnitType() {
        return prtUnitType;
    }

    public void setPrtUnitType(String prtUnitType) {
        // The value is stored without checking. It is expected to be "inputUnit" or "baseUnit",
        // and the default is "inputUnit".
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
        // The language of the amount-in-words text is stored without validation. The default is
        // "en".
        this.sayTotallang = sayTotallang;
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

    public boolean isPrtPhoto_() {
        return prtPhoto_;
    }

    public void setPrtPhoto_(boolean prtPhoto_) {
        this.prtPhoto_ = prtPhoto_;
    }

    /**
     * This is a read-only alias of prtPhoto_. Both getters always return the same value.
     */
    public boolean isPrtPhoto() {
        return prtPhoto_;
    }

    // number of photos per row as an int
    public int getPhoto() {
        // This throws NumberFormatException if photosPerRow is null or not a plain integer. For
        // example, "3" gives 3, and zero or negative values pass through unchecked.
        return Integer.parseInt(photosPerRow);
    }

    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    public void setPrtWaterMark_(boolean prtWaterMark_) {
        this.prtWaterMark_ = prtWaterMark_;
    }

    /**
     * This is a read-only alias of prtWaterMark_. It has no setter of its own.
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

    public boolean isPrtShipCode() {
        return prtShipCode;
    }

    public void setPrtShipCode(boolean prtShipCode) {
        this.prtShipCode = prtShipCode;
    }
}
