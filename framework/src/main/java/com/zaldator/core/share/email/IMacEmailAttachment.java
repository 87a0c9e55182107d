package com.zaldator.core.share.email;

public class IMacEmailAttachment {

    public String getFilePath() {
        throw new UnsupportedOperationException();
    }
}
