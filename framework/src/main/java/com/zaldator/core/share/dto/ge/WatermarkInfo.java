package com.zaldator.core.share.dto.ge;

public class WatermarkInfo {

    public String getLangKey() {
        throw new UnsupportedOperationException();
    }

    public boolean isExpired() {
        throw new UnsupportedOperationException();
    }

    public String getImgCode() {
        throw new UnsupportedOperationException();
    }

    public CharSequence getKey() {
        throw new UnsupportedOperationException();
    }
}
