package com.zaldator.core.share.dto.ge;

public class FileInfoDto {

    public String getFileName() {
        throw new UnsupportedOperationException();
    }
}
