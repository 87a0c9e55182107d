package com.zaldator.core.share.dataobject.dto;

public class ObjectImportDto {

    public void setInstallInfo(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setSuccess(boolean arg0) {
        throw new UnsupportedOperationException();
    }
}
