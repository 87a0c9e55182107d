/*
 * Holds the print options for a barcode report: boolean switches, most of them off by default,
 * plus two SqlTable holders for row data and header data that callers fill and read back. It
 * extends MacModuleReportDto and overrides three of its methods. isOneRowMode is fixed to false,
 * and the title is built from a stored report title with a message-lookup fallback. The flags and
 * tables are plain state with no checks between them, so any combination can be set.
 */
package com.zaldator.erp.trdg.share.data.ireport.barcode;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class BarcodeJrDto extends MacModuleReportDto {

    private static final long serialVersionUID = 2960292289523857628L;

    /**
     * Only prtCode, prtBDesc, prtBarcode and prtLable start true; every other prt flag starts
     * false.
     */
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = false;
    private boolean prtBarcode = true;
    private boolean prtSeries = false;
    private boolean prtTranNo = false;
    private boolean prtTranDate = false;
    private boolean prtQty = false;
    private boolean prtUp = false;
    private boolean prtLoc = false;
    private boolean prtLotno = false;
    private boolean prtExpDate = false;
    /**
     * Starts as an empty SqlTable rather than null, so getProList gives a usable table before any
     * set call. setProList stores the reference it receives as is, so the caller and this object
     * then share one table; proHeader below works the same way.
     */
    private SqlTable proList = new SqlTable();

    private boolean prtLable = true;

    private SqlTable proHeader = new SqlTable();

    @Override
    public boolean isOneRowMode() {
        return false;
    }

    @Override
    public String getDefaultTitle() {
        return CawGlobal.getMess(getLangCode(), "ce01_core.prtbarcode");
    }

    @Override
    public String getTitle() {
        // A non-empty stored title wins; an empty one falls back to the message for the key
        // ce01_core.prtbarcode in the current language code. getReportTitle must not return null
        // here, since isEmpty is called on it directly.
        return !getReportTitle().isEmpty() ? getReportTitle() : getDefaultTitle();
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

    public boolean isPrtBarcode() {
        return prtBarcode;
    }

    public void setPrtBarcode(boolean prtBarcode) {
        this.prtBarcode = prtBarcode;
    }

    public boolean isPrtSeries() {
        return prtSeries;
    }

    public void setPrtSeries(boolean prtSeries) {
        this.prtSeries = prtSeries;
    }

    public boolean isPrtQty() {
        return prtQty;
    }

    public void setPrtQty(boolean prtQty) {
        this.prtQty = prtQty;
    }

    public boolean isPrtUp() {
        return prtUp;
    }

    public void setPrtUp(boolean prtUp) {
        this.prtUp = prtUp;
    }

    public boolean isPrtLoc() {
        return prtLoc;
    }

    public void setPrtLoc(boolean prtLoc) {
        this.prtLoc = prtLoc;
    }

    public boolean isPrtLotno() {
        return prtLotno;
    }

    public void setPrtLotno(boolean prtLotno) {
        this.prtLotno = prtLotno;
    }

    public SqlTable getProList() {
        return proList;
    }

    public void setProList(SqlTable proList) {
        this.proList = proList;
    }

    public boolean isPrtLable() {
        return prtLable;
    }

    public void setPrtLable(boolean prtLable) {
        this.prtLable = prtLable;
    }

    public boolean isPrtDDesc() {
        return prtDDesc;
    }

    public void setPrtDDesc(boolean prtDDesc) {
        this.prtDDesc = prtDDesc;
    }

    public boolean isPrtTranNo() {
        return prtTranNo;
    }

    public void setPrtTranNo(boolean prtTranNo) {
        this.prtTranNo = prtTranNo;
    }

    public boolean isPrtTranDate() {
        return prtTranDate;
    }

    public void setPrtTranDate(boolean prtTranDate) {
        this.prtTranDate = prtTranDate;
    }

    public boolean isPrtExpDate() {
        return prtExpDate;
    }

    public void setPrtExpDate(boolean prtExpDate) {
        this.prtExpDate = prtExpDate;
    }

    public SqlTable getProHeader() {
        return proHeader;
    }

    public void setProHeader(SqlTable proHeader) {
        this.proHeader = proHeader;
    }
}
