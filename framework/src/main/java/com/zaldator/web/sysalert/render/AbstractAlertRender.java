package com.zaldator.web.sysalert.render;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.sysalert.SysAlertObj;
import com.zaldator.ui.util.CawRenderBuilder;
import com.zaldator.web.WebUtil;
import com.zaldator.web.sysalert.SysAlertItem;

import javax.faces.context.FacesContext;

/**
 * Renders an alert of the user's alert list; a renderer of a kind of alert writes its own
 * content and handles its own actions.
 */
public class AbstractAlertRender {

    /**
     * Writes the alert's message and detail, as messages in the user's language.
     */
    protected void encodeItemContent(FacesContext context, CawRenderBuilder builder, SysAlertItem item) {
        SysAlertObj alert = item.getAlertObj();
        builder.write(WebUtil.encodeHtmlText(CawGlobal.getMess(alert.getMessageText())));
        if (alert.getDetailText() != null && !alert.getDetailText().isEmpty()) {
            builder.write("<br/>");
            builder.write(WebUtil.encodeHtmlText(CawGlobal.getMess(alert.getDetailText())));
        }
    }

    /**
     * Handles an action of the alert's buttons; reading the alert marks it read.
     */
    public void decodeAlert(FacesContext context, SysAlertItem alert, String action) {
        alert.setUnread(false);
    }

    /** The page that shows the alert; null for none. */
    protected String getViewUrl(SysAlertItem item) {
        return null;
    }
}
