package com.zaldator.core.share.dataobject.dto;

public class DataShareObjectDto {

    public long getBeId() {
        throw new UnsupportedOperationException();
    }
}
