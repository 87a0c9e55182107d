/*
 * Carries the print options for one report type: on/off flags plus two text choices (unit type and
 * the language for the spelled-out total), each stored in its own field with a plain getter and
 * setter and no checks on the value. The constructor registers two default sort fields. The title
 * methods use a title set by the caller, or fall back to a message looked up with the inherited
 * language code. The watermark flag can be read through two getters but has only one setter.
 */
package com.zaldator.erp.trdg.share.data.ireport.sret;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class SretJrDto extends MacModuleReportDto {
    /**
     * Java serialization version stamp; changing it makes data serialized with the old value fail
     * to deserialize into this class.
     */
    private static final long serialVersionUID = -4308391742480609063L;
    /**
     * Starting values: prtNetup, prtTTLQty, prtWaterMark_ and prtCusShip begin false, and every
     * other flag begins true, so a new instance prints those four parts only when turned on.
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
     * Free text, not an enum: setPrtUnitType stores any string, null included, so code that reads
     * it must cope with values other than "inputUnit".
     */
    private String prtUnitType = "inputUnit";
    private boolean prtChargeDisc = true;
    /**
     * Also unchecked text; "en" stays in place until setSayTotallang replaces it.
     */
    private String sayTotallang = "en";
    private boolean prtWaterMark_ = false;
    private boolean rightPrice = true;
    private boolean prtSayTotal = true;
    private boolean prtCusShip = false;

    public SretJrDto() {
        // Both arrays have two entries in the same order. The first array holds field paths with
        // the srett prefix, and the second holds the core.itemNo and ce01_core.product keys at the
        // matching positions.
        this.setSortOrderFields(new String[]{"srett.itemNo", "srett.proCode"}, new String[]{"core.itemNo", "ce01_core.product"});
    }

    public String getDefaultTitle() {
        // Passes the report's language code and the fixed key "ce01_trdg.salesReturn" to
        // CawGlobal.getMess, and returns the result unchanged.
        return CawGlobal.getMess(getLangCode(), "ce01_trdg.salesReturn");
    }

    public String getTitle() {
        // getReportTitle() is called twice and must not return null, since isEmpty is called on
        // it. Example: "" gives getDefaultTitle(), and "Returns May" is returned as it is.
        return this.getReportTitle().isEmpty() ? this.getDefaultTitle() : this.getReportTitle();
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

    public boolean isRightPrice() {
        return rightPrice;
    }

    public void setRightPrice(boolean rightPrice) {
        this.rightPrice = rightPrice;
    }

    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    /**
     * Writes the single field behind both isPrtWaterMark_ and isPrtWaterMark, so either getter
     * sees the new value.
     */
    public void setPrtWaterMark_(boolean wrtWaterMark) {
        this.prtWaterMark_ = wrtWaterMark;
    }

    /**
     * Second name for the same flag, with no matching setter; it always equals isPrtWaterMark_().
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

    public boolean isPrtCusShip() {
        return prtCusShip;
    }

    public void setPrtCusShip(boolean prtCusShip) {
        this.prtCusShip = prtCusShip;
    }
}
