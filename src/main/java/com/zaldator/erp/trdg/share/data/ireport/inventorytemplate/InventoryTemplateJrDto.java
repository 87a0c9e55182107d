/*
 * Holds the print options for a report whose title comes from its module, on top of the shared
 * MacModuleReportDto settings, and sets its title and default sort order. The constructor
 * registers two sort fields under the alias "t". getTitle falls back to getDefaultTitle, which
 * looks up the title text through the module named by getModuleName. Each option is a plain field
 * with bean accessors, so callers can bind to it by property name.
 */
package com.zaldator.erp.trdg.share.data.ireport.inventorytemplate;

import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class InventoryTemplateJrDto extends MacModuleReportDto {

    private static final long serialVersionUID = 2450871386698399190L;

    /**
     * Defaults: prtLogo, prtCode, both description flags, prtDisc and prtSayTotal start on.
     * prtNetup, prtTTLQty, the watermark, photo, charge-discount, prtLotno and prtExpDate flags
     * start off.
     */
    private boolean prtLogo = true;
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = true;
    private boolean prtDisc = true;
    private boolean prtNetup = false;
    private boolean prtTTLQty = false;
    /**
     * prtUnitType starts as "inputUnit" and sayTotallang as "en". The class accepts any other
     * string for either without checking it.
     */
    private String prtUnitType = "inputUnit";
    private String sayTotallang = "en";
    private boolean prtWaterMark_ = false;
    private boolean prtSayTotal = true;
    private boolean prtPhoto_ = false;
    /**
     * Stored as text like the other string options. getPhoto converts it to an int on each call,
     * so a bad value only fails when getPhoto is read.
     */
    private String photosPerRow = "3";
    private boolean prtChargeDisc = false;
    private boolean prtLotno = false;
    private boolean prtExpDate = false;

    public InventoryTemplateJrDto() {
        // The first array lists field expressions under the alias "t". The second lists, in the
        // same order, keys of the same form as those passed to CawGlobal.getMess. Each array has
        // two entries.
        setSortOrderFields(new String[]{"t.itemNo", "t.proCode"}, new String[]{"core.itemNo", "ce01_core.product"});
    }

    @Override
    public String getDefaultTitle() {
        Module module = CawGlobal.getModule(this.getModuleName());
        return module != null ? CawGlobal.getMess(this.getLangCode(), module.getMess()) : "";
    }

    @Override
    public String getTitle() {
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

    public String getSayTotallang() {
        return sayTotallang;
    }

    public void setSayTotallang(String sayTotallang) {
        this.sayTotallang = sayTotallang;
    }

    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    public void setPrtWaterMark_(boolean prtWaterMark_) {
        this.prtWaterMark_ = prtWaterMark_;
    }

    /**
     * Reads the same field as isPrtWaterMark_, so the flag shows up under both property names.
     * Only setPrtWaterMark_ changes it.
     */
    public boolean isPrtWaterMark(){
        return prtWaterMark_;
    }

    public boolean isPrtSayTotal() {
        return prtSayTotal;
    }

    public void setPrtSayTotal(boolean prtSayTotal) {
        this.prtSayTotal = prtSayTotal;
    }

    public boolean isPrtPhoto_() {
        return prtPhoto_;
    }

    public void setPrtPhoto_(boolean prtPhoto_) {
        this.prtPhoto_ = prtPhoto_;
    }

    /**
     * Parses photosPerRow on every call. The default "3" yields 3, while a non-numeric or null
     * value throws NumberFormatException.
     */
    public int getPhoto(){
        return Integer.parseInt(photosPerRow);
    }

    /**
     * Same field as isPrtPhoto_, exposed without the underscore. It is changed only through
     * setPrtPhoto_.
     */
    public boolean isPrtPhoto(){
        return prtPhoto_;
    }

    public String getPhotosPerRow() {
        return photosPerRow;
    }

    public void setPhotosPerRow(String photosPerRow) {
        this.photosPerRow = photosPerRow;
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

    public void setPrtExpDate(boolean prtExpDate) {
        this.prtExpDate = prtExpDate;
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

    public boolean isPrtChargeDisc() {
        return prtChargeDisc;
    }

    public void setPrtChargeDisc(boolean prtChargeDisc) {
        this.prtChargeDisc = prtChargeDisc;
    }
}
