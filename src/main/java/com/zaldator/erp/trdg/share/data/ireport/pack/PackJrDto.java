/*
 * Carries print options for a report built on MacModuleReportDto, with a fixed default title key
 * and a default sort order. The constructor sets two sort fields under the alias "packt". getTitle
 * prefers the stored report title and falls back to the localized "ce01_trdg.packingList" message.
 * The options include flags for prtSmark, dimension, volume, weight and prtCtn columns, a
 * unit-type string, and a separate rightCost flag, each with bean accessors.
 */
package com.zaldator.erp.trdg.share.data.ireport.pack;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class PackJrDto extends MacModuleReportDto {

    private static final long serialVersionUID = 8142728286130044585L;

    /**
     * All boolean print flags start on except the watermark. prtUnitType starts as "inputUnit",
     * like the matching field elsewhere, and any other string is accepted unchecked.
     */
    private boolean prtLogo = true;
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = true;
    private boolean prtSmark = true;
    private boolean prtTTLQty = true;
    private String prtUnitType = "inputUnit";
    private boolean prtDimension = true;
    private boolean prtVolume = true;
    private boolean prtWeight = true;
    private boolean prtCtn = true;
    private boolean prtWaterMark_ = false;

    /**
     * Set apart from the print flags and, unlike them, not named with the prt prefix. It starts
     * true and is changed only through setRightCost.
     */
    private boolean rightCost = true;


    public PackJrDto() {
        // Field expressions under the alias "packt" are paired, in order, with two keys.
        setSortOrderFields(new String[]{"packt.itemNo", "packt.proCode"}, new String[]{"core.itemNo", "ce01_core.product"});
    }

    @Override
    public String getDefaultTitle() {
        // Looks up a fixed key in the report's language, so the result does not depend on
        // getModuleName.
        return CawGlobal.getMess(this.getLangCode(), "ce01_trdg.packingList");
    }

    @Override
    public String getTitle() {
        // An empty stored report title falls back to the default.
        return !this.getReportTitle().isEmpty() ? this.getReportTitle() : this.getDefaultTitle();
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

    public boolean isPrtCtn() {
        return prtCtn;
    }

    public void setPrtCtn(boolean prtCtn) {
        this.prtCtn = prtCtn;
    }

    /**
     * Returns the stored value as is. Nothing in this class derives it from other settings.
     */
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
     * Reads prtWaterMark_ under a name without the underscore, so the flag is visible under both
     * property names; only setPrtWaterMark_ changes it.
     */
    public boolean isPrtWaterMark(){
        return prtWaterMark_;
    }
}
