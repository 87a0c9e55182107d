/*
 * Holds the print options for a stock-take report: five on/off flags plus a watermark flag, each
 * with a plain getter and setter. The constructor sets the default sort fields. The title comes
 * from the caller's report title, or from a message looked up with the inherited language code
 * when that title is empty.
 */
package com.zaldator.erp.trdg.share.data.ireport.st;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class StJrDto extends MacModuleReportDto {

    /**
     * Serialization version stamp; changing it breaks reading of instances serialized earlier.
     */
    private static final long serialVersionUID = 4958510364776698199L;

    private boolean prtLogo = true;
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = true;
    /**
     * Starts false here, unlike the same flag in StlotJrDto, which starts true.
     */
    private boolean prtLotno = false;
    private boolean prtWaterMark_ = false;


    public StJrDto(){
        // The two arrays line up by position: stt.itemNo next to core.itemNo, then stt.proCode
        // next to ce01_core.product.
        this.setSortOrderFields(new String[]{"stt.itemNo","stt.proCode"},new String[]{"core.itemNo","ce01_core.product"});
    }

    public String getDefaultTitle() {
        return CawGlobal.getMess(getLangCode(), "ce01_trdg.stockTake");
    }

    @Override
    public String getTitle() {
        // An empty getReportTitle() selects the message for key "ce01_trdg.stockTake". Any other
        // value is returned unchanged, and the value must be non-null for isEmpty to run.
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
     * Reads the same field as isPrtWaterMark_(); setPrtWaterMark_ sets both.
     */
    public boolean isPrtWaterMark() {
        return prtWaterMark_;
    }
}
