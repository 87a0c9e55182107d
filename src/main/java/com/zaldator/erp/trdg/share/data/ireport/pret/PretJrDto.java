/*
 * Stores the print settings for one report form. The constructor registers two sort fields. The
 * title is the user-entered report title when it is non-empty, and otherwise a localized default
 * looked up by message key in the report's language. The rest of the class is boolean switches and
 * two free-text settings with fixed starting values, each read and written only through its getter
 * and setter. Nothing in this class acts on the switches.
 */
package com.zaldator.erp.trdg.share.data.ireport.pret;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class PretJrDto extends MacModuleReportDto {

    /**
     * The explicit serial version stays the same when fields here are added or removed, so Java
     * does not reject older serialized instances on version grounds; changing this number makes
     * them fail to load.
     */
    private static final long serialVersionUID = 7415253555704461437L;

    public PretJrDto() {
        super();
        // Both arrays list the same two sort keys in the same order, item number first and product
        // second. The first array uses the prett alias and the second the core and ce01_core
        // prefixes.
        setSortOrderFields(
                new String[]{"prett.itemNo","prett.proCode"},
                new String[]{"core.itemNo","ce01_core.product"}
        );
    }

    @Override
    public String getDefaultTitle() {
        // The message key is resolved in the language from getLangCode, so the same instance
        // yields a different default title when its language code changes.
        return CawGlobal.getMess(getLangCode(),"ce01_trdg.purchaseReturn");
    }

    @Override
    public String getTitle() {
        // Any non-empty report title overrides the default. An empty one such as "" falls through
        // to getDefaultTitle.
        if (!getReportTitle().isEmpty()) {
            return getReportTitle();
        }
        return getDefaultTitle();
    }

    @Override
    public boolean isOneRowMode() {
        // Hard-wired to true for this form, whereas the barcode DTO below returns false.
        return true;
    }

    /**
     * Starting values for a new instance: most switches are on, while prtNetup, prtTTLQty and
     * prtWaterMark_ start off.
     */
    private boolean prtLogo = true;
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = true;
    private boolean prtDisc = true;
    private boolean prtNetup = false;
    private boolean prtLotno = true;
    private boolean prtExpDate = true;
    private boolean prtTTLQty = false;
    /**
     * The setters for this field and sayTotallang store any string, null included, with no check;
     * they start as "inputUnit" and "en".
     */
    private String prtUnitType = "inputUnit";
    private boolean prtChargeDisc = true;
    private String sayTotallang = "en";
    private boolean prtWaterMark_ = false;
    private boolean rightCost = true;
    private boolean prtSayTotal = true;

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

    public boolean isPrtLotno() {
        return prtLotno;
    }

    public void setPrtLotno(boolean prtLotno) {
        this.prtLotno = prtLotno;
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

    public boolean isRightCost() {
        return rightCost;
    }

    public void setRightCost(boolean rightCost) {
        this.rightCost = rightCost;
    }

    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    public void setPrtWaterMark_(boolean prtWaterMark_) {
        this.prtWaterMark_ = prtWaterMark_;
    }

    /**
     * A second getter over the same prtWaterMark_ field with no setter of its own, so both names
     * always return the same value; change it through setPrtWaterMark_.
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

    public boolean isPrtExpDate() {
        return prtExpDate;
    }

    public void setPrtExpDate(boolean prtExpDate) {
        this.prtExpDate = prtExpDate;
    }
}
