package com.zaldator.core.share.meta.pr;

import java.util.Map;

public class CawReport {

    public void setReportDto(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setProviderOrder(int arg0) {
        throw new UnsupportedOperationException();
    }

    public String getProviderMess() {
        throw new UnsupportedOperationException();
    }

    public void setProviderMess(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getReportDto() {
        throw new UnsupportedOperationException();
    }

    public Map<String, CawReportFormat> getFormat() {
        throw new UnsupportedOperationException();
    }

    public String getProviderCode() {
        throw new UnsupportedOperationException();
    }

    public void addFormat(CawReportFormat arg0) {
        throw new UnsupportedOperationException();
    }

    public String getCode() {
        throw new UnsupportedOperationException();
    }

    public String getModule() {
        throw new UnsupportedOperationException();
    }

    public void setCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getReportDtoSettingSrc() {
        throw new UnsupportedOperationException();
    }

    public void setProviderCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setReportDtoSettingSrc(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setModule(String arg0) {
        throw new UnsupportedOperationException();
    }
}
