/*
 * Carries the print settings for a report whose default title comes from the
 * "ce01_trdg.productAssembly" message key. The settings are boolean show/hide flags for logo,
 * code, descriptions, lot number, expiry date and watermark, plus a parallel prtMat* group for
 * code and descriptions. Each flag starts from its initializer and changes only through its
 * setter. The constructor registers the sort choices, and getTitle prefers a caller-set title.
 */
package com.zaldator.erp.trdg.share.data.ireport.asb;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class AsbJrDto extends MacModuleReportDto {

    /**
     * Fixed serialization id; altering it breaks reading back instances serialized before the
     * change.
     */
    private static final long serialVersionUID = 4958510364776698199L;
    private boolean prtLogo = true;
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = true;
    private boolean prtLotno = true;
    private boolean prtExpDate = true;
    /**
     * The only flag that starts false; every other flag in this class starts true.
     */
    private boolean prtWaterMark_ = false;
    private boolean prtMatCode = true;
    private boolean prtMatBDesc = true;
    private boolean prtMatDDesc = true;

    public AsbJrDto(){
        // Entries pair up by position, "asbt.itemNo" with "core.itemNo" and "asbt.proCode" with
        // "ce01_core.product"; the field paths here use the asbt prefix.
        this.setSortOrderFields(
            new String[]{"asbt.itemNo","asbt.proCode"},
            new String[]{"core.itemNo","ce01_core.product"}
        );
    }

    @Override
    public String getDefaultTitle() {
        // The message is resolved for this instance's language code, so the default title follows
        // the report language.
        return CawGlobal.getMess(this.getLangCode(),"ce01_trdg.productAssembly");

    }

    @Override
    public String getTitle() {
        // Returns the custom title unless it is empty; with "" the localized productAssembly text
        // is used instead.
        return !this.getReportTitle().isEmpty()?this.getReportTitle() : this.getDefaultTitle();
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


    /**
     * isPrtWaterMark_ and isPrtWaterMark read the same field, and setPrtWaterMark_ is its only
     * writer.
     */
    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    public void setPrtWaterMark_(boolean prtWaterMark_) {
        this.prtWaterMark_ = prtWaterMark_;
    }

    public boolean isPrtWaterMark() {
        return prtWaterMark_;
    }

    public boolean isPrtMatCode() {
        return prtMatCode;
    }

    public void setPrtMatCode(boolean prtMatCode) {
        this.prtMatCode = prtMatCode;
    }


    public boolean isPrtMatBDesc() {
        return prtMatBDesc;
    }

    public void setPrtMatBDesc(boolean prtMatBDesc) {
        this.prtMatBDesc = prtMatBDesc;
    }

    public boolean isPrtMatDDesc() {
        return prtMatDDesc;
    }

    public void setPrtMatDDesc(boolean prtMatDDesc) {
        this.prtMatDDesc = prtMatDDesc;
    }

    public boolean isPrtExpDate() {
        return prtExpDate;
    }

    public void setPrtExpDate(boolean prtExpDate) {
        this.prtExpDate = prtExpDate;
    }
}
