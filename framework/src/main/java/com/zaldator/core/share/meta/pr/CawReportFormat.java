package com.zaldator.core.share.meta.pr;

import java.util.Map;

public class CawReportFormat {

    public Map<String, CawReportJrxml> getJrxml() {
        throw new UnsupportedOperationException();
    }

    public String getDescription() {
        throw new UnsupportedOperationException();
    }

    public String getRemark() {
        throw new UnsupportedOperationException();
    }

    public String getCode() {
        throw new UnsupportedOperationException();
    }

    public void setCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setDescription(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void addJrxml(CawReportJrxml arg0) {
        throw new UnsupportedOperationException();
    }

    public String getPackageName() {
        throw new UnsupportedOperationException();
    }

    public boolean isExpired() {
        throw new UnsupportedOperationException();
    }

    public void setPackageName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setRemark(String arg0) {
        throw new UnsupportedOperationException();
    }
}
