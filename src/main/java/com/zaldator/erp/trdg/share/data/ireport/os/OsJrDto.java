/*
 * Carries print flags for a report built on MacModuleReportDto, with a fixed default title key and
 * a default sort order. The constructor sets two sort fields under the alias "ost". getTitle
 * prefers the stored report title and falls back to the localized "ce01_trdg.openingStock"
 * message. Each flag is an independent field with bean accessors, and the watermark flag can be
 * read under two names.
 */
package com.zaldator.erp.trdg.share.data.ireport.os;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class OsJrDto extends MacModuleReportDto {

    private static final long serialVersionUID = 4958510364776698199L;

    /**
     * Every flag except the watermark starts on, including prtLotno and prtExpDate.
     */
    private boolean prtLogo = true;
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = true;
    private boolean prtLotno = true;
    private boolean prtExpDate = true;
    private boolean prtWaterMark_ = false;

    public OsJrDto() {
        // Field expressions under the alias "ost" are paired, in order, with two keys.
        setSortOrderFields(new String[]{"ost.itemNo", "ost.proCode"}, new String[]{"core.itemNo", "ce01_core.product"});
    }

    @Override
    public String getDefaultTitle() {
        // Looks up a fixed key in the report's language, so the result does not depend on
        // getModuleName.
        return CawGlobal.getMess(this.getLangCode(), "ce01_trdg.openingStock");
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

    /**
     * Reads prtWaterMark_ under a name without the underscore; only setPrtWaterMark_ changes it.
     */
    public boolean isPrtWaterMark(){
        return prtWaterMark_;
    }

    public boolean isPrtExpDate() {
        return prtExpDate;
    }

    public void setPrtExpDate(boolean prtExpDate) {
        this.prtExpDate = prtExpDate;
    }
}
