package com.zaldator.rnbase.bean.view;

import com.zaldator.bean.view.ModuleBean;

/**
 * The screen of a registration portal: a module screen for portals of one type of one app.
 */
public class RnbasePortalBean extends ModuleBean {

    private static final long serialVersionUID = 1L;

    private String portalType;
    private String appName;

    public String getPortalType() {
        return portalType;
    }

    public void setPortalType(String portalType) {
        this.portalType = portalType;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /** Sets the defaults of a new footer row; none here. */
    public void footerDefault(String tableName, int rowIndex) {
    }
}
