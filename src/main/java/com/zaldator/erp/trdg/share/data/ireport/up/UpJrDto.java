/*
 * Holds the print options for one report type: on/off flags for logo, code, descriptions,
 * discount, net amount, photos, packing, cost and watermark, plus a photos-per-row count kept as
 * text. The constructor sets the default sort fields. The title falls back to a localized default
 * when no report title is set. getPhoto turns the stored text into a number each time it is
 * called, so a bad value only fails when it is read.
 */
package com.zaldator.erp.trdg.share.data.ireport.up;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class UpJrDto extends MacModuleReportDto {
    private static final long serialVersionUID = 8142728286130044585L;
    private boolean prtLogo = true;
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = true;
    private boolean prtDisc = true;
    private boolean prtNetup = false;
    private boolean prtPhoto_ = false;
    /**
     * Kept as a String, while getPhoto returns an int. The default "3" gives 3, and the value must
     * stay a decimal integer string for getPhoto to work.
     */
    private String photosPerRow = "3";
    private boolean prtWaterMark_ = false;
    private boolean prtPacking = false;
    /**
     * Starts true, like the logo, code, description and discount flags. The other flags start
     * false.
     */
    private boolean rightCost = true;

    public UpJrDto() {
        // The upt-prefixed paths and the two keys line up by index, two of each.
        this.setSortOrderFields(new String[]{"upt.itemNo", "upt.proCode"}, new String[]{"core.itemNo", "ce01_core.product"});
    }

    public String getDefaultTitle() {
        // Looks up key "ce01_trdg.upList" through CawGlobal.getMess, using the inherited language
        // code.
        return CawGlobal.getMess(getLangCode(), "ce01_trdg.upList");
    }

    public String getTitle() {
        // Returns getDefaultTitle() when getReportTitle() is "". A null report title would make
        // isEmpty throw.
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

    public boolean isPrtNetup() {
        return prtNetup;
    }

    public void setPrtNetup(boolean prtNetup) {
        this.prtNetup = prtNetup;
    }

    public String getPhotosPerRow() {
        return photosPerRow;
    }

    /**
     * No check is made: a value such as "three" or null is accepted here and only fails later, in
     * getPhoto.
     */
    public void setPhotosPerRow(String photosPerRow) {
        this.photosPerRow = photosPerRow;
    }

    public boolean isPrtPacking() {
        return prtPacking;
    }

    public void setPrtPacking(boolean prtPacking) {
        this.prtPacking = prtPacking;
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
     * Same field as isPrtPhoto_(), under a second name; setPrtPhoto_ is the only writer.
     */
    public boolean isPrtPhoto() {
        return prtPhoto_;
    }

    public int getPhoto(){
        // Parses the text again on every call. "3" gives 3 and " 4" throws NumberFormatException,
        // as do null and any non-numeric text. parseInt also accepts "0" or "-2", since nothing
        // limits the range.
        return Integer.parseInt(photosPerRow);
    }

    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    public void setPrtWaterMark_(boolean prtWaterMark_) {
        this.prtWaterMark_ = prtWaterMark_;
    }

    /**
     * Alias of isPrtWaterMark_(); both read prtWaterMark_.
     */
    public boolean isPrtWaterMark() {
        return prtWaterMark_;
    }
}
