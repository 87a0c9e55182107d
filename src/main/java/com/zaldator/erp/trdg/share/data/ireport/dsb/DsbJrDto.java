/*
 * Holds the print switches for a report whose default title uses the key
 * ce01_trdg.productDisassembly, and registers its sort fields when constructed. It keeps a second
 * set of code and description flags, the prtMat ones, next to the product ones. Every flag starts
 * true except prtWaterMark_.
 */
package com.zaldator.erp.trdg.share.data.ireport.dsb;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class DsbJrDto extends MacModuleReportDto {

    private static final long serialVersionUID = 4958510364776698199L;

    private boolean prtLogo = true;
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = true;
    private boolean prtLotno = true;
    private boolean prtExpDate = true;
    /**
     * prtWaterMark_ is the only flag that starts false. isPrtWaterMark and isPrtWaterMark_ both
     * read it, and setPrtWaterMark_ is its only writer.
     */
    private boolean prtWaterMark_ = false;
    /**
     * The three prtMat flags default true independently of prtCode, prtBDesc and prtDDesc, so
     * turning one set off leaves the other as it was.
     */
    private boolean prtMatCode = true;
    private boolean prtMatBDesc = true;
    private boolean prtMatDDesc = true;

    public DsbJrDto() {
        // Field paths and message keys pair by position: dsbt.itemNo with core.itemNo, and
        // dsbt.proCode with ce01_core.product. Keep both arrays the same length.
        setSortOrderFields(new String[]{"dsbt.itemNo", "dsbt.proCode"},
                new String[]{"core.itemNo", "ce01_core.product"});
    }

    @Override
    public String getDefaultTitle() {
        return CawGlobal.getMess(getLangCode(), "ce01_trdg.productDisassembly");
    }

    @Override
    public String getTitle() {
        // Falls back to the default title only when the stored title is empty; a null stored title
        // would throw here.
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
