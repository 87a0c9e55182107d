package com.zaldator.web.sysalert;

import com.zaldator.core.share.sysalert.SysAlertObj;

public class SysAlertItem {

    public SysAlertObj getAlertObj() {
        throw new UnsupportedOperationException();
    }

    public void setUnread(boolean arg0) {
        throw new UnsupportedOperationException();
    }
}
