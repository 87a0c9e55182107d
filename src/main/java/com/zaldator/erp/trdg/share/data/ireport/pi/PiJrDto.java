/*
 * Holds the print options for the purchase invoice report on top of what MacModuleReportDto
 * provides: boolean switches and two string settings, each with a default and a plain
 * getter/setter pair. The constructor registers the item-number and product-code sort columns. The
 * title methods pick the heading from a custom report title, or from the localized message for the
 * current language code when that title is empty. No setter checks one option against another, so
 * prtHpRate can be true while prtHp is false, and readers see whatever was last set.
 */
package com.zaldator.erp.trdg.share.data.ireport.pi;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

/**
 * Used for IReport of the purchase invoice report
 *
 */
public class PiJrDto extends MacModuleReportDto {

    /**
     * Fixed so that serialized instances stay compatible across builds; changing it makes
     * previously serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = 7415253555704461437L;

    //parameters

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
     * if display discount rate
     */
    private boolean prtDisc = true;
    /**
     * if display net unit price
     */
    private boolean prtNetup = false;
    /**
     * if display total quantity
     */
    private boolean prtTTLQty = false;
    /**
     * can be inputUnit or baseUnit, indicates using the unit in input or the base unit
     */
    private String prtUnitType = "inputUnit";

    /**
     * if display header charges
     */
    private boolean prtHp = false;
    /**
     * if display header charges rate
     */
    private boolean prtHpRate = false;

    /**
     * language of converted total words
     */
    private String sayTotallang = "en";
    /**
     * if print in domestic curreny
     */
    private boolean prtDomAmt = false;
    /**
     * if print annotation
     */
    private boolean prtAnno = false;
    /**
     * if print watermark
     */
    private boolean prtWaterMark_ = false;
    /**
     * if right align the unit price
     */
    private boolean rightPrice = true;
    /**
     * if right align the unit cost
     */
    private boolean rightCost = true;
    /**
     * if displya net amount
     */
    private boolean prtNetamt = false;

    /**
     * if print the sayTotal which has converted the total amount to words
     */
    private boolean prtSayTotal = true;
    /**
     * if print packing info
     */
    private boolean prtPacking = false;
    /**
     * if print dimension info
     */
    private boolean prtDimension = false;
    /**
     * if print volume info
     */
    private boolean prtVolume = false;
    /**
     * if print weight info
     */
    private boolean prtWeight = false;

    /**
     * On by default, like prtLogo and prtCode, and read and written only through isPrtLotno and
     * setPrtLotno.
     */
    private boolean prtLotno = true;
    /**
     * Also on by default; it is independent of prtLotno, so either can be shown without the other.
     */
    private boolean prtExpDate = true;

    public PiJrDto(){
        // The two arrays pair by position: pit.itemNo goes with core.itemNo, and pit.proCode goes
        // with ce01_core.product. Adding a field means adding a key at the same index.
        setSortOrderFields(new String[]{"pit.itemNo","pit.proCode"},new String[]{"core.itemNo", "ce01_core.product"});
    }

    @Override
    public String getDefaultTitle() {
        // Looks up the message key in the DTO's language, so the default heading changes with
        // getLangCode() and not with any option set here.
        return CawGlobal.getMess(getLangCode(),"ce01_trdg.purchaseInvoice");
    }

    @Override
    public String getTitle() {
        // A non-empty custom title wins. For example, "" falls back to the localized purchase
        // invoice message, while "Supplier Bill" is returned unchanged.
        return !getReportTitle().isEmpty() ? getReportTitle() : getDefaultTitle();
    }

    @Override
    public boolean isOneRowMode() {
        // Fixed to true for this report; no option in this class can switch it off.
        return true;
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

    public boolean isPrtTTLQty() {
        return prtTTLQty;
    }

    public void setPrtTTLQty(boolean prtTTLQty) {
        this.prtTTLQty = prtTTLQty;
    }

    public String getPrtUnitType() {
        return prtUnitType;
    }

    /**
     * Stores the string unchanged. Values other than inputUnit or baseUnit are not rejected here.
     */
    public void setPrtUnitType(String prtUnitType) {
        this.prtUnitType = prtUnitType;
    }

    public String getSayTotallang() {
        return sayTotallang;
    }

    /**
     * Accepts any language code as given; the default is en.
     */
    public void setSayTotallang(String sayTotallang) {
        this.sayTotallang = sayTotallang;
    }

    public boolean isPrtDomAmt() {
        return prtDomAmt;
    }

    public void setPrtDomAmt(boolean prtDomAmt) {
        this.prtDomAmt = prtDomAmt;
    }

    public boolean isPrtAnno() {
        return prtAnno;
    }

    public void setPrtAnno(boolean prtAnno) {
        this.prtAnno = prtAnno;
    }

    public boolean isPrtHp() {
        return prtHp;
    }

    public void setPrtHp(boolean prtHp) {
        this.prtHp = prtHp;
    }

    public boolean isPrtHpRate() {
        return prtHpRate;
    }

    public void setPrtHpRate(boolean prtHpRate) {
        this.prtHpRate = prtHpRate;
    }

    public boolean isRightPrice() {
        return rightPrice;
    }

    public void setRightPrice(boolean rightPrice) {
        this.rightPrice = rightPrice;
    }

    public boolean isRightCost() {
        return rightCost;
    }

    public void setRightCost(boolean rightCost) {
        this.rightCost = rightCost;
    }

    public boolean isPrtNetamt() {
        return prtNetamt;
    }

    public void setPrtNetamt(boolean prtNetamt) {
        this.prtNetamt = prtNetamt;
    }

    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    /**
     * The only way to set the watermark flag.
     */
    public void setPrtWaterMark_(boolean prtWaterMark_) {
        this.prtWaterMark_ = prtWaterMark_;
    }

    /**
     * Reads the same field as isPrtWaterMark_, so a bean property named prtWaterMark shows the
     * same value but has no setter of its own.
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

    public boolean isPrtLotno() {
        return prtLotno;
    }

    public void setPrtLotno(boolean prtLotno) {
        this.prtLotno = prtLotno;
    }

    public boolean isPrtExpDate() {
        return prtExpDate;
    }

    /**
     * Plain setter with no side effects; like the other setters, it can be called in any order
     * after construction.
     */
    public void setPrtExpDate(boolean prtExpDate) {
        this.prtExpDate = prtExpDate;
    }
}
