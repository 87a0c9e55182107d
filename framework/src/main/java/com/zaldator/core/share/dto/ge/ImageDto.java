package com.zaldator.core.share.dto.ge;

public class ImageDto {

    public String getFileName() {
        throw new UnsupportedOperationException();
    }

    public String getPath() {
        throw new UnsupportedOperationException();
    }
}
