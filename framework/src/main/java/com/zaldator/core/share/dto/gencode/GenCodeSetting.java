package com.zaldator.core.share.dto.gencode;

public class GenCodeSetting {

    public boolean isReuseDelSerialNo() {
        throw new UnsupportedOperationException();
    }

    public boolean isUseAutoGen() {
        throw new UnsupportedOperationException();
    }

    public boolean isSysAssignOnly() {
        throw new UnsupportedOperationException();
    }
}
