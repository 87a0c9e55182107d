/*
 * Stores the print settings for a report form that turns one-row mode off and, having no
 * constructor, registers no sort fields of its own. Its title follows the same rule as the other
 * forms: a non-empty report title, otherwise a localized default looked up by message key. Besides
 * the boolean switches it holds a SqlTable in proList, which callers read and replace through its
 * getter and setter.
 */
package com.zaldator.erp.trdg.share.data.ireport.probarcode;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class ProBarcodeJrDto extends MacModuleReportDto {

    private static final long serialVersionUID = 2960292289523857628L;

    @Override
    public boolean isOneRowMode() {
        // Returns false, the opposite of the purchase-return and pso DTOs in this document.
        return false;
    }

    @Override
    public String getDefaultTitle() {
        return CawGlobal.getMess(getLangCode(), "ce01_trdg.proBarCode");
    }

    @Override
    public String getTitle() {
        // A non-empty report title such as "Labels" is returned as is; an empty one falls back to
        // getDefaultTitle.
        if (!getReportTitle().isEmpty()) {
            return getReportTitle();
        }
        return getDefaultTitle();
    }

    /**
     * A new instance prints code, brief description, barcode and label; detailed description,
     * series, quantity and both lot-number switches start off.
     */
    private boolean prtCode = true;
    private boolean prtBDesc = true;
    private boolean prtDDesc = false;
    private boolean prtBarcode = true;
    private boolean prtSeries = false;
    private boolean prtQty = false;
    private boolean prtLotno = false;
    private boolean prtLotnoLot = false;
    /**
     * Starts as a new SqlTable rather than null. getProList returns this same object, not a copy,
     * so changes made through it change the DTO's table.
     */
    private SqlTable proList = new SqlTable();
    private boolean prtLabel = true;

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
        // Stores the reference as given, replacing the starting table.
        this.proList = proList;
    }

    public boolean isPrtLabel() {
        return prtLabel;
    }

    public void setPrtLabel(boolean prtLabel) {
        this.prtLabel = prtLabel;
    }

    public boolean isPrtDDesc() {
        return prtDDesc;
    }

    public void setPrtDDesc(boolean prtDDesc) {
        this.prtDDesc = prtDDesc;
    }

    public boolean isPrtLotnoLot() {
        return prtLotnoLot;
    }

    public void setPrtLotnoLot(boolean prtLotnoLot) {
        this.prtLotnoLot = prtLotnoLot;
    }
}
