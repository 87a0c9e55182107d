package com.zaldator.web.sysalert.render;

import com.zaldator.core.share.annotation.SysAlert;
import com.zaldator.core.share.annotation.SysAlertRenderer;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.sysalert.SysAlertObj;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.util.CawRenderBuilder;
import com.zaldator.web.WebUtil;
import com.zaldator.web.sysalert.SysAlertItem;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.faces.context.FacesContext;

/**
 * Renders an alert of the user's alert list; a renderer of a kind of alert writes its own
 * content and handles its own actions.
 */
public class AbstractAlertRender {

    private static final Map<String, AbstractAlertRender> RENDERERS = new ConcurrentHashMap<>();

    /** Keeps the renderers among these classes (@SysAlertRenderer), each for the alerts of its renderer type. */
    public static void addRenderers(Collection<Class<?>> classes) {
        for (Class<?> clazz : classes) {
            SysAlertRenderer info = clazz.getAnnotation(SysAlertRenderer.class);
            if (info != null && AbstractAlertRender.class.isAssignableFrom(clazz)) {
                try {
                    RENDERERS.put(info.rendererType(), (AbstractAlertRender) clazz.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    CawLog.logException(e);
                }
            }
        }
    }

    /** The renderer of the alert's renderer type (its class's @SysAlert), else this plain one. */
    public static AbstractAlertRender getRender(SysAlertItem item) {
        SysAlert info = item.getAlertObj().getClass().getAnnotation(SysAlert.class);
        AbstractAlertRender render = info == null ? null : RENDERERS.get(info.rendererType());
        return render == null ? new AbstractAlertRender() : render;
    }

    /** The alert's content as the renderer writes it. */
    public String getContent(SysAlertItem item) {
        FacesContext context = FacesContext.getCurrentInstance();
        CawRenderBuilder builder = CawRenderBuilder.getBuilder(context);
        encodeItemContent(context, builder, item);
        return builder.getMarkup();
    }

    /** The address of the page that shows the alert, naming the alert (alertId); null for none. */
    public String getViewAddress(SysAlertItem item) {
        String url = getViewUrl(item);
        return url == null ? null : url + (url.contains("?") ? "&" : "?") + "alertId=" + item.getId();
    }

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
