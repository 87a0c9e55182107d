package com.zaldator.core.share.sysalert;

public class SysAlertObj {

    public String saveJsonData() {
        throw new UnsupportedOperationException();
    }

    public String getDetailText() {
        throw new UnsupportedOperationException();
    }

    public void restoreJsonData(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getMessageText() {
        throw new UnsupportedOperationException();
    }
}
