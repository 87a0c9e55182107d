package com.zaldator.web.sysalert;

import com.zaldator.core.share.sysalert.SysAlertObj;
import com.zaldator.ui.util.FacesUtil;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A system alert as the user's alert list shows it: the alert and whether it is unread. The
 * user's alerts are kept by id in the session, where the view that shows one finds it.
 */
public class SysAlertItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ALERTS = "com.zaldator.web.sysAlerts";

    private final String id;
    private final SysAlertObj alertObj;
    private boolean unread = true;

    public SysAlertItem(SysAlertObj alertObj) {
        this.id = UUID.randomUUID().toString();
        this.alertObj = alertObj;
    }

    public String getId() {
        return id;
    }

    public SysAlertObj getAlertObj() {
        return alertObj;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /** Adds the item to the user's alerts. */
    public void register() {
        alerts().put(id, this);
    }

    public static SysAlertItem findItem(String id) {
        return id == null ? null : alerts().get(id);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, SysAlertItem> alerts() {
        return (Map<String, SysAlertItem>) FacesUtil.getSessionMap().computeIfAbsent(ALERTS,
                name -> new ConcurrentHashMap<String, SysAlertItem>());
    }
}
