package com.zaldator.core.share.datashare;

public class DsInstallDto {

    public long getId() {
        throw new UnsupportedOperationException();
    }

    public String getCode() {
        throw new UnsupportedOperationException();
    }

    public void setEntityId(Long arg0) {
        throw new UnsupportedOperationException();
    }
}
