/*
 * Holds the result of an import as a success flag, false until set, and install information text,
 * which starts empty rather than null.
 */
package com.zaldator.core.share.dataobject.dto;

import java.io.Serializable;

/** The outcome of importing a data object. */
public class ObjectImportDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String installInfo = "";

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getInstallInfo() {
        return installInfo;
    }

    public void setInstallInfo(String installInfo) {
        this.installInfo = installInfo;
    }

}
