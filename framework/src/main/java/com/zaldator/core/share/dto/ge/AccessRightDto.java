package com.zaldator.core.share.dto.ge;

import java.util.List;

public class AccessRightDto {

    public boolean isUseAccess() {
        throw new UnsupportedOperationException();
    }

    public void setRoleWhiteList(List<? extends Object> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setUseAccess(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public List<Long> getUserWhiteList() {
        throw new UnsupportedOperationException();
    }

    public void setRoleBlackList(List<? extends Object> arg0) {
        throw new UnsupportedOperationException();
    }

    public List<Long> getRoleWhiteList() {
        throw new UnsupportedOperationException();
    }

    public void setUserWhiteList(List<? extends Object> arg0) {
        throw new UnsupportedOperationException();
    }

    public List<Long> getUserBlackList() {
        throw new UnsupportedOperationException();
    }

    public List<Long> getRoleBlackList() {
        throw new UnsupportedOperationException();
    }

    public void setUserBlackList(List<? extends Object> arg0) {
        throw new UnsupportedOperationException();
    }
}
