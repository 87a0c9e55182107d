package com.zaldator.core.share.data.ireport;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * How a sub report is fed: the rows of tarName that belong to a row of srcName, matched by
 * srcFields and tarFields, and the tables the sub report reads besides.
 */
public class SubReportStru implements Serializable {

    private static final long serialVersionUID = 1L;

    private String srcName;
    private String tarName;
    private String[] srcFields;
    private String[] tarFields;
    private final Set<String> tables = new LinkedHashSet<>();

    public String getSrcName() {
        return srcName;
    }

    public void setSrcName(String srcName) {
        this.srcName = srcName;
    }

    public String getTarName() {
        return tarName;
    }

    public void setTarName(String tarName) {
        this.tarName = tarName;
    }

    public String[] getSrcFields() {
        return srcFields;
    }

    public void setSrcFields(String[] srcFields) {
        this.srcFields = srcFields;
    }

    public String[] getTarFields() {
        return tarFields;
    }

    public void setTarFields(String[] tarFields) {
        this.tarFields = tarFields;
    }

    public Set<String> getTables() {
        return tables;
    }
}
