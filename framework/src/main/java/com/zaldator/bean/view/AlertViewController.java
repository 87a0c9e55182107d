package com.zaldator.bean.view;

import com.zaldator.web.sysalert.SysAlertItem;

public class AlertViewController extends ViewController {

    public SysAlertItem getAlertItem() {
        throw new UnsupportedOperationException();
    }
}
