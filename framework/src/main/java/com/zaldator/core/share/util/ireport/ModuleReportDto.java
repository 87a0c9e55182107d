package com.zaldator.core.share.util.ireport;

import java.util.Map;

public class ModuleReportDto extends ReportBaseDto {

    public String getModuleName() {
        throw new UnsupportedOperationException();
    }

    public String getTitle() {
        throw new UnsupportedOperationException();
    }

    public boolean isOneRowMode() {
        throw new UnsupportedOperationException();
    }

    public String getPrtUnitType() {
        throw new UnsupportedOperationException();
    }

    public boolean isPrtPacking() {
        throw new UnsupportedOperationException();
    }

    public void setPrtOwnSignature(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setPrtVersion(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isPrtTTLQty() {
        throw new UnsupportedOperationException();
    }

    public boolean isPrtBDesc() {
        throw new UnsupportedOperationException();
    }

    public boolean isPrtWaterMark() {
        throw new UnsupportedOperationException();
    }

    public int getPrtPhoto() {
        throw new UnsupportedOperationException();
    }

    public String getReportCode() {
        throw new UnsupportedOperationException();
    }

    public boolean isPrtSmark() {
        throw new UnsupportedOperationException();
    }

    public void setBeId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public String getMenuCode() {
        throw new UnsupportedOperationException();
    }

    public String getSayTotallang() {
        throw new UnsupportedOperationException();
    }

    public boolean isPrtPhoto() {
        throw new UnsupportedOperationException();
    }

    public boolean isPrtVolume() {
        throw new UnsupportedOperationException();
    }

    public Map<String,Object> getIdListMap() {
        throw new UnsupportedOperationException();
    }

    public boolean isPrtDDesc() {
        throw new UnsupportedOperationException();
    }

    public String getReportTitle() {
        throw new UnsupportedOperationException();
    }

    public void setPrtClientSignature(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public String getMainIdString() {
        throw new UnsupportedOperationException();
    }

    public String getDefaultTitle() {
        throw new UnsupportedOperationException();
    }

    public boolean isPrtDimension() {
        throw new UnsupportedOperationException();
    }

    public void setReportCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setReportTitle(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getLangCode() {
        throw new UnsupportedOperationException();
    }
}
