package com.zaldator.core.share.dto;

import java.util.Set;

public class UserRightInfo {

    public static FrameRight noRight;

    public FrameRight getFrameRight(String arg0, long arg1) {
        throw new UnsupportedOperationException();
    }

    public Set<Long> getBeIds() {
        throw new UnsupportedOperationException();
    }

    public boolean isMenuAdmin() {
        throw new UnsupportedOperationException();
    }
}
