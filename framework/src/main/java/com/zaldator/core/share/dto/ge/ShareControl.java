package com.zaldator.core.share.dto.ge;

import java.io.Serializable;

/** Whether a module keeps its records separate per business entity (cached under CACHE_KEY by module). */
public class ShareControl implements Serializable {

    private static final long serialVersionUID = 1L;

    private String moduleName = "";
    private boolean separate;

    public static String CACHE_KEY = "erp_shareControl";

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public boolean isSeparate() {
        return separate;
    }

    public void setSeparate(boolean separate) {
        this.separate = separate;
    }

}
