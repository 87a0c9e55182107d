package com.zaldator.core.share.meta.pr;

import java.io.Serializable;

/** A JasperReports design file of a report format; the main one is filled first, the others are its subreports. */
public class CawReportJrxml implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private boolean main;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

}
