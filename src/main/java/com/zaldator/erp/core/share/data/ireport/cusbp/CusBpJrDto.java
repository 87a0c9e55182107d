/*
 * Holds the print options for the customer BP report: a list of customer ids, a logo flag that
 * starts true, a watermark flag that starts false, and a sort order set in the constructor. The
 * title is the inherited report title, or a localized message when that title is empty.
 */
package com.zaldator.erp.core.share.data.ireport.cusbp;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

import java.util.ArrayList;
import java.util.List;

/**
 * CusBpJrDto is a DTO for customer BP
 */
public class CusBpJrDto extends MacModuleReportDto {

    private static final long serialVersionUID = -6579562559921874156L;

    /**
     * Starts as an empty list, so ids can be added without a null check until setCusList puts
     * another list in its place.
     */
    private List<Long> cusList = new ArrayList<>();

    private boolean prtLogo = true;

    private boolean prtWaterMark_ = false;

    public CusBpJrDto() {
        // Field paths and labels pair up by position: foot.effDate with ce01_core.date, and
        // foot.sourceTranNo with ce01_core.sourceTranNo.
        setSortOrderFields(new String[]{"foot.effDate", "foot.sourceTranNo"}, new String[]{"ce01_core.date","ce01_core.sourceTranNo"});
    }

    @Override
    public String getDefaultTitle() {
        return CawGlobal.getMess(getLangCode(), "ce01_core.cusBpPrinting");
    }

    @Override
    public String getTitle() {
        // getReportTitle is used directly with isEmpty, so it must not return null here.
        return !getReportTitle().isEmpty() ? getReportTitle() : getDefaultTitle();
    }

    public boolean isPrtWaterMark() {
        return prtWaterMark_;
    }

    public boolean isPrtLogo() {
        return prtLogo;
    }

    public void setPrtLogo(boolean prtLogo) {
        this.prtLogo = prtLogo;
    }

    /**
     * Reads the same field as isPrtWaterMark; setPrtWaterMark_ is the only way to change it.
     */
    public boolean isPrtWaterMark_() {
        return prtWaterMark_;
    }

    public void setPrtWaterMark_(boolean prtWaterMark_) {
        this.prtWaterMark_ = prtWaterMark_;
    }

    public List<Long> getCusList() {
        return cusList;
    }

    public void setCusList(List<Long> cusList) {
        // Keeps the list that is passed, not a copy, so later changes made by the caller show up
        // here.
        this.cusList = cusList;
    }
}
