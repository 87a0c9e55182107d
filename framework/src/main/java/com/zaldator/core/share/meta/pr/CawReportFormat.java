/*
 * Holds one print layout of a report: its code, description, remark, the package its design files
 * sit in, and whether it is expired. It also holds its design files, keyed by name in the order
 * they were added through addJrxml.
 */
package com.zaldator.core.share.meta.pr;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A layout a report can print in: its design files, found in the package (resource folder) it names. */
public class CawReportFormat implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String description = "";
    private String remark = "";
    private String packageName = "";
    /**
     * False unless set.
     */
    private boolean expired;

    private Map<String, CawReportJrxml> jrxml = new LinkedHashMap<>();

    /**
     * Keys the file by its name, so adding another file with the same name replaces the earlier
     * one in its original position. Which file is the main one is read from each file, not from
     * this map.
     */
    public void addJrxml(CawReportJrxml file) {
        jrxml.put(file.getName(), file);
    }

    public Map<String, CawReportJrxml> getJrxml() {
        return jrxml;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

}
