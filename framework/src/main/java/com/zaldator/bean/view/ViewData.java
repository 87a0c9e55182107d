package com.zaldator.bean.view;

import java.io.Serializable;

/**
 * What a view was opened with: its menu code and business entity. The controller keeps it under
 * the variable "com.zaldator.web.viewData".
 */
public class ViewData implements Serializable {

    private static final long serialVersionUID = 1L;

    private long beId;
    private String menuCode = "";

    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

    public String getMenuCode() {
        return menuCode;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode == null ? "" : menuCode;
    }
}
