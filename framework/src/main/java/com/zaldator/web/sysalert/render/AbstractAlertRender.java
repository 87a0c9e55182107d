package com.zaldator.web.sysalert.render;

import com.zaldator.ui.util.CawRenderBuilder;
import com.zaldator.web.sysalert.SysAlertItem;

import javax.faces.context.FacesContext;

public class AbstractAlertRender {

    protected void encodeItemContent(FacesContext arg0, CawRenderBuilder arg1, SysAlertItem arg2) {
        throw new UnsupportedOperationException();
    }
}
