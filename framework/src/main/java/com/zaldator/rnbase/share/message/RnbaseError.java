package com.zaldator.rnbase.share.message;

public enum RnbaseError {
    INVALIDTOKEN, FAILED, DUPUSERIDENTITY;

    public String getInfo() {
        throw new UnsupportedOperationException();
    }

    public void setMess(String arg0) {
        throw new UnsupportedOperationException();
    }
}
