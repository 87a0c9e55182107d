package com.zaldator.core.share.util.ireport;

import java.util.List;

/**
 * The print options shared by the documents of a module: which module and menu print, the title,
 * and the switches the module providers read. A document's own options extend it and override
 * the switches it keeps itself.
 */
public class ModuleReportDto extends ReportBaseDto {

    private static final long serialVersionUID = 1L;

    private String moduleName;
    private String menuCode;
    private String reportTitle = "";
    private boolean oneRowMode;
    private String prtUnitType = "inputUnit";
    private String sayTotallang = "en";
    private boolean prtPacking;
    private boolean prtOwnSignature;
    private boolean prtClientSignature;
    private boolean prtVersion;
    private boolean prtTTLQty;
    private boolean prtBDesc;
    private boolean prtDDesc;
    private boolean prtSmark;
    private boolean prtDimension;
    private boolean prtVolume;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getMenuCode() {
        return menuCode;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public boolean isOneRowMode() {
        return oneRowMode;
    }

    public void setOneRowMode(boolean oneRowMode) {
        this.oneRowMode = oneRowMode;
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

    public boolean isPrtPacking() {
        return prtPacking;
    }

    public void setPrtPacking(boolean prtPacking) {
        this.prtPacking = prtPacking;
    }

    public boolean isPrtOwnSignature() {
        return prtOwnSignature;
    }

    public void setPrtOwnSignature(boolean prtOwnSignature) {
        this.prtOwnSignature = prtOwnSignature;
    }

    public boolean isPrtClientSignature() {
        return prtClientSignature;
    }

    public void setPrtClientSignature(boolean prtClientSignature) {
        this.prtClientSignature = prtClientSignature;
    }

    public boolean isPrtVersion() {
        return prtVersion;
    }

    public void setPrtVersion(boolean prtVersion) {
        this.prtVersion = prtVersion;
    }

    public boolean isPrtTTLQty() {
        return prtTTLQty;
    }

    public void setPrtTTLQty(boolean prtTTLQty) {
        this.prtTTLQty = prtTTLQty;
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

    public boolean isPrtSmark() {
        return prtSmark;
    }

    public void setPrtSmark(boolean prtSmark) {
        this.prtSmark = prtSmark;
    }

    public boolean isPrtDimension() {
        return prtDimension;
    }

    public void setPrtDimension(boolean prtDimension) {
        this.prtDimension = prtDimension;
    }

    public boolean isPrtVolume() {
        return prtVolume;
    }

    public void setPrtVolume(boolean prtVolume) {
        this.prtVolume = prtVolume;
    }

    /** The title printed: the one the user set, else the document's default. */
    public String getTitle() {
        return getReportTitle() == null || getReportTitle().isEmpty() ? getDefaultTitle() : getReportTitle();
    }

    /** The document's own title; a document's options name it. */
    public String getDefaultTitle() {
        return "";
    }

    /** Whether photos print; a document that offers photos keeps this switch. */
    public boolean isPrtPhoto() {
        return false;
    }

    /** The photo type to print, a ReportBaseDto.PrtPhotoType value. */
    public int getPrtPhoto() {
        return isPrtPhoto() ? PrtPhotoType.cutPhoto.getType() : PrtPhotoType.no.getType();
    }

    /** Whether the watermark prints; a document that offers it keeps this switch. */
    public boolean isPrtWaterMark() {
        return false;
    }

    /** The ids of the main records, comma separated in printing order. */
    public String getMainIdString() {
        Object ids = getIdListMap().get("main");
        StringBuilder buf = new StringBuilder();
        if (ids instanceof List) {
            for (Object id : (List<?>) ids) {
                buf.append(buf.length() == 0 ? "" : ",").append(id);
            }
        }
        return buf.toString();
    }
}
