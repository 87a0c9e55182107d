/*
 * Holds the print options for a delivery-note report: boolean switches for columns and extras, one
 * string choosing the unit type, and the sort fields registered when the object is built. The
 * title comes from a stored report title or, when that is empty, the message for
 * ce01_trdg.deliveryNote. The setters store values without checks, so callers decide which
 * combinations make sense.
 */
package com.zaldator.erp.trdg.share.data.ireport.dn;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class DnJrDto extends MacModuleReportDto {

    private static final long serialVersionUID = -4687767404323913356L;

    /**
     * prtLogo, prtCode, both description flags, prtLotno and prtExpDate start true; prtLocal,
     * prtSmark, prtTTLQty and prtWaterMark_ start false.
     */
    private boolean prtLocal = false;
    private boolean prtLogo = true;
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = true;
    private boolean prtSmark = false;
    private boolean prtLotno = true;
    private boolean prtExpDate = true;
    private boolean prtTTLQty = false;
    /**
     * Defaults to inputUnit. setPrtUnitType accepts any string, null included, so readers of
     * getPrtUnitType should expect values other than the default.
     */
    private String prtUnitType = "inputUnit";
    private boolean prtWaterMark_ = false;

    /**
     * prtCusShip, prtPacking, prtDimension, prtVolume and prtWeight all start false and change
     * only through their setters.
     */
    private boolean prtCusShip = false;
    private boolean prtPacking = false;
    private boolean prtDimension = false;
    private boolean prtVolume = false;
    private boolean prtWeight = false;

    public DnJrDto() {
        // Sort fields and their message keys go in matching order: dnt.itemNo with core.itemNo,
        // and dnt.proCode with ce01_core.product. Both arrays must change together.
        setSortOrderFields(new String[]{"dnt.itemNo", "dnt.proCode"}, new String[]{"core.itemNo", "ce01_core.product"});
    }

    @Override
    public String getDefaultTitle() {
        return CawGlobal.getMess(getLangCode(), "ce01_trdg.deliveryNote");
    }

    @Override
    public String getTitle() {
        // An empty stored title falls back to the default title; getReportTitle must not return
        // null, since isEmpty is called on it.
        return !getReportTitle().isEmpty() ? getReportTitle() : getDefaultTitle();
    }

    public boolean isPrtLocal() {
        return prtLocal;
    }

    public void setPrtLocal(boolean prtLocal) {
        this.prtLocal = prtLocal;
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

    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    public void setPrtWaterMark_(boolean prtWaterMark_) {
        this.prtWaterMark_ = prtWaterMark_;
    }

    /**
     * A second reader of prtWaterMark_, returning the same value as isPrtWaterMark_;
     * setPrtWaterMark_ is the only writer.
     */
    public boolean isPrtWaterMark() {
        return prtWaterMark_;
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

    public boolean isPrtExpDate() {
        return prtExpDate;
    }

    public void setPrtExpDate(boolean prtExpDate) {
        this.prtExpDate = prtExpDate;
    }
}
