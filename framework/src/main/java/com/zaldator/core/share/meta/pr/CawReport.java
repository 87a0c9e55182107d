/*
 * Holds one report's definition: its code and module, the provider that gathers its data with that
 * provider's message code and order, the parameters class with its setting page, and the formats
 * it can print in. Formats are added one at a time through addFormat and read back through the
 * live map from getFormat. The code starts null; the other strings start empty.
 */
package com.zaldator.core.share.meta.pr;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A report of a module: the provider (class) that gathers its data, the parameters class (reportDto) and its setting page, and its formats. */
public class CawReport implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String module = "";
    private String providerCode = "";
    private String providerMess = "";
    /**
     * Starts at 0 unless set.
     */
    private int providerOrder;
    private String reportDto = "";
    private String reportDtoSettingSrc = "";

    /** format code to format, in the order the definitions give them */
    private Map<String, CawReportFormat> format = new LinkedHashMap<>();

    /**
     * Keys the format by its code at the time of the call. A second format with the same code
     * replaces the first but keeps the original position in the order. A null reportFormat throws
     * NullPointerException.
     */
    public void addFormat(CawReportFormat reportFormat) {
        format.put(reportFormat.getCode(), reportFormat);
    }

    /**
     * Returns the live map, so callers can change it directly. Changing a format's code after
     * adding it does not re-key it here.
     */
    public Map<String, CawReportFormat> getFormat() {
        return format;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getProviderCode() {
        return providerCode;
    }

    public void setProviderCode(String providerCode) {
        this.providerCode = providerCode;
    }

    public String getProviderMess() {
        return providerMess;
    }

    public void setProviderMess(String providerMess) {
        this.providerMess = providerMess;
    }

    public int getProviderOrder() {
        return providerOrder;
    }

    public void setProviderOrder(int providerOrder) {
        this.providerOrder = providerOrder;
    }

    public String getReportDto() {
        return reportDto;
    }

    public void setReportDto(String reportDto) {
        this.reportDto = reportDto;
    }

    public String getReportDtoSettingSrc() {
        return reportDtoSettingSrc;
    }

    public void setReportDtoSettingSrc(String reportDtoSettingSrc) {
        this.reportDtoSettingSrc = reportDtoSettingSrc;
    }

}
