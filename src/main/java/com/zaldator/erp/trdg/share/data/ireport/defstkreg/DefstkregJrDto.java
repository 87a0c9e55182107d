/*
 * Carries the print switches for a report whose default title uses the key ce01_trdg.defStkReg,
 * plus the sort fields it registers on construction. Every flag starts true except prtWaterMark_,
 * and nothing links one flag to another.
 */
package com.zaldator.erp.trdg.share.data.ireport.defstkreg;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class DefstkregJrDto extends MacModuleReportDto {

    private static final long serialVersionUID = -7332782290288290990L;

    private boolean prtLogo = true;
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = true;
    private boolean prtLotno = true;
    private boolean prtExpDate = true;
    private boolean prtWaterMark_ = false;

    public DefstkregJrDto() {
        // The arrays are given in matching order: footer.itemNo beside core.itemNo, then
        // footer.proCode beside ce01_core.product. Any new sort field needs an entry at the same
        // position in both arrays.
        setSortOrderFields(new String[]{"footer.itemNo", "footer.proCode"},
                new String[]{"core.itemNo", "ce01_core.product"});
    }

    @Override
    public String getDefaultTitle() {
        return CawGlobal.getMess(getLangCode(), "ce01_trdg.defStkReg");
    }

    @Override
    public String getTitle() {
        // Uses the stored report title unless it is empty, then the default title; getReportTitle
        // must not return null, or isEmpty throws.
        return !getReportTitle().isEmpty() ? getReportTitle() : getDefaultTitle();
    }

    /**
     * Reads the same field as isPrtWaterMark_; only setPrtWaterMark_ writes it.
     */
    public boolean isPrtWaterMark() {
        return prtWaterMark_;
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

    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    public void setPrtWaterMark_(boolean prtWaterMark_) {
        this.prtWaterMark_ = prtWaterMark_;
    }

    public boolean isPrtExpDate() {
        return prtExpDate;
    }

    public void setPrtExpDate(boolean prtExpDate) {
        this.prtExpDate = prtExpDate;
    }
}
