package com.zaldator.erp.trdg.share.data.ireport.pian;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

/**
 * Used for IReport of the GRN report.
 *
 */
public class PianJrDto extends MacModuleReportDto {
    private static final long serialVersionUID = 2450871386698399190L;

    //report parameter
    /**
     * indicates whether to display company logo
     */
    private boolean prtLogo = true;

    /**
     * indicates whether to display product code
     */
    private boolean prtCode = true;

    /**
     * indicates whether to display item business description
     */
    private boolean prtBDesc = true;

    /**
     * indicates whether to display item document description
     */
    private boolean prtDDesc = true;


    /**
     * indicates whether to display item lotno
     */
    private boolean prtLotno = true;
    /**
     * Expiry date starts on, like lot number. Its getter and setter sit at the end of the class
     * rather than beside prtLotno.
     */
    private boolean prtExpDate = true;

    /**
     * indicates whether to display item quantity total
     */
    private boolean prtTTLQty = false;

    /**
     * can be inputUnit or baseUnit, indicates whether to display purchase unit or base unit
     */
    private String prtUnitType = "inputUnit";

    /**
     * indicates whether to display item photos
     */
    private boolean prtPhoto_ = false;

    /**
     * the number of photos displayed per line
     */
    private String photosPerRow = "3";

    /**
     * if true, unit cost will be decimal aligned
     */
    private boolean rightCost = true;

    /**
     * indicates whether to display item charge discount
     */
    private boolean prtChargeDisc = false;

    /**
     * indicates whether to display watermark
     */
    private boolean prtWaterMark_ = false;

    /**
     * indicates whether to display item packing information
     */
    private boolean prtPacking = false;
    /**
     * indicates whether to display item dimension information
     */
    private boolean prtDimension = false;
    /**
     * indicates whether to display item volume information
     */
    private boolean prtVolume = false;
    /**
     * indicates whether to display item weight information
     */
    private boolean prtWeight = false;

    public PianJrDto(){
        // Here the fields are prefixed "footer." rather than the order or invoice item prefix.
        // Each entry still pairs by index with the label key in the second array, so keep both
        // arrays aligned.
        setSortOrderFields(new String[]{"footer.itemNo","footer.proCode"},new String[]{"core.itemNo", "ce01_core.product"});
    }

    @Override
    public String getDefaultTitle() {
        // The default title comes from the "ce01_trdg.GRN" message key in the report language.
        return CawGlobal.getMess(getLangCode(),"ce01_trdg.GRN");
    }

    @Override
    public String getTitle() {
        // An empty report title falls back to the GRN default. Any non-empty title is used exactly
        // as entered.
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
        // The value is stored without validation. The default is "inputUnit".
        this.prtUnitType = prtUnitType;
    }

    public String getPhotosPerRow() {
        return photosPerRow;
    }

    /**
     * This is kept as text so it can bind directly to a string report parameter. getPhoto() is
     * what turns it into a number.
     */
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

    public boolean isPrtPhoto_() {
        return prtPhoto_;
    }

    public void setPrtPhoto_(boolean prtPhoto_) {
        this.prtPhoto_ = prtPhoto_;
    }

    /**
     * This is a read-only alias of prtPhoto_ and always returns the same value as isPrtPhoto_().
     */
    public boolean isPrtPhoto() {
        return prtPhoto_;
    }

    // number of photos per row as an int
    public int getPhoto() {
        // Integer.parseInt throws NumberFormatException on null, empty, or non-numeric text such
        // as "3 " or "three". For example, "3" gives 3, and "0" or "-1" are returned without any
        // range check.
        return Integer.parseInt(photosPerRow);
    }

    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    public void setPrtWaterMark_(boolean prtWaterMark_) {
        this.prtWaterMark_ = prtWaterMark_;
    }

    /**
     * This is a read-only alias of prtWaterMark_. Use setPrtWaterMark_ to change it.
     */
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
