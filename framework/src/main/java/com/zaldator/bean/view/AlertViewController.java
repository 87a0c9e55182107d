package com.zaldator.bean.view;

import com.zaldator.web.sysalert.SysAlertItem;

/**
 * The controller of a view that shows one system alert.
 */
public class AlertViewController extends ViewController {

    private static final long serialVersionUID = 1L;

    private final SysAlertItem alertItem;

    public AlertViewController(SysAlertItem alertItem) {
        this.alertItem = alertItem;
        setVariable(VIEW_DATA_VARIABLE, new ViewData());
    }

    public SysAlertItem getAlertItem() {
        return alertItem;
    }
}
