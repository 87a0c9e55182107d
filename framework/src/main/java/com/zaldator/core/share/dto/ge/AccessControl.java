package com.zaldator.core.share.dto.ge;

import java.io.Serializable;
import java.util.List;

public class AccessControl {

    public static String CACHE_KEY;

    public boolean isUseAccess() {
        throw new UnsupportedOperationException();
    }

    public void setUseAccess(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public List getSuperUsers() {
        throw new UnsupportedOperationException();
    }

    public void setUseBlackListRole(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isShowAccess() {
        throw new UnsupportedOperationException();
    }

    public boolean isUseBlackListRole() {
        throw new UnsupportedOperationException();
    }

    public boolean isUseWhiteListRole() {
        throw new UnsupportedOperationException();
    }

    public void setUseBlackListUser(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setUseWhiteListUser(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public Serializable isAllowInput() {
        throw new UnsupportedOperationException();
    }

    public boolean isUseWhiteListUser() {
        throw new UnsupportedOperationException();
    }

    public boolean isUseBlackListUser() {
        throw new UnsupportedOperationException();
    }

    public void setUseWhiteListRole(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isUseRightRule() {
        throw new UnsupportedOperationException();
    }
}
