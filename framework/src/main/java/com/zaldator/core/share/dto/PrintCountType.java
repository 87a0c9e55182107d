package com.zaldator.core.share.dto;

import java.io.Serializable;

/**
 * How often the documents of a module may be printed (printCount, 0 for no limit) and whether
 * documents not approved yet may print, as a print count setting holds it.
 */
public class PrintCountType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String module;
    private int printCount;
    private String controlType;
    private boolean allowNoApv;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public int getPrintCount() {
        return printCount;
    }

    public void setPrintCount(int printCount) {
        this.printCount = printCount;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public boolean isAllowNoApv() {
        return allowNoApv;
    }

    public void setAllowNoApv(boolean allowNoApv) {
        this.allowNoApv = allowNoApv;
    }
}
