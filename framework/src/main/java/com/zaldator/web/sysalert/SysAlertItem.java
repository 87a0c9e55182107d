package com.zaldator.web.sysalert;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.sysalert.SysAlertObj;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.sysalert.render.AbstractAlertRender;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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

    /** The alert of a sysalert row (SysAlertUtil.sendAlert), by the row's id. */
    public SysAlertItem(String id, SysAlertObj alertObj) {
        this.id = id;
        this.alertObj = alertObj;
    }

    /** The signed-in user's unread alerts, newest first, each kept in the session where its view finds it. */
    public static List<SysAlertItem> userAlerts() {
        return read("b.unread = 1", null);
    }

    /** The signed-in user's alerts that the condition (on a: sysalert, b: its recipient row) with its one parameter takes. */
    private static List<SysAlertItem> read(String cond, String param) {
        List<SysAlertItem> items = new ArrayList<>();
        UserDto user = CawContext.getUser();
        if (user == null || user.getUid() == null) {
            return items;
        }
        try (Connection conn = CawDs.getConnection(); PreparedStatement stmt = conn.prepareStatement("select a.id, a.alertClass,"
                + " a.jsonData, b.unread from sysalert a join sysalertrecipient b on b.hId = a.id where b.userId = ? and " + cond + " order by a.id desc")) {
            stmt.setLong(1, user.getUid());
            if (param != null) {
                stmt.setString(2, param);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    SysAlertObj obj = (SysAlertObj) Class.forName(rs.getString(2)).getDeclaredConstructor().newInstance();
                    obj.restoreJsonData(rs.getString(3));
                    SysAlertItem item = new SysAlertItem(rs.getString(1), obj);
                    item.unread = rs.getBoolean(4);
                    item.register();
                    items.add(item);
                }
            }
        } catch (SQLException | ReflectiveOperationException e) {
            CawLog.logException(e);
        }
        return items;
    }

    public String getContent() {
        return AbstractAlertRender.getRender(this).getContent(this);
    }

    public String getViewAddress() {
        return AbstractAlertRender.getRender(this).getViewAddress(this);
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

    /** Marks the alert read or unread for the signed-in user. */
    public void setUnread(boolean unread) {
        this.unread = unread;
        UserDto user = CawContext.getUser();
        if (user != null && user.getUid() != null) {
            try (Connection conn = CawDs.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("update sysalertrecipient set unread = ? where hId = ? and userId = ?")) {
                stmt.setBoolean(1, unread);
                stmt.setString(2, id);
                stmt.setLong(3, user.getUid());
                stmt.executeUpdate();
            } catch (SQLException e) {
                CawLog.logException(e);
            }
        }
    }

    /** Adds the item to the user's alerts. */
    public void register() {
        alerts().put(id, this);
    }

    /** The user's alert of the id: the one kept in the session, else (read before, in another session) its row; null for none. */
    public static SysAlertItem findItem(String id) {
        if (id == null) {
            return null;
        }
        if (alerts().containsKey(id)) {
            return alerts().get(id);
        }
        List<SysAlertItem> read = read("a.id = ?", id);
        return read.isEmpty() ? null : read.get(0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, SysAlertItem> alerts() {
        return (Map<String, SysAlertItem>) FacesUtil.getSessionMap().computeIfAbsent(ALERTS,
                name -> new ConcurrentHashMap<String, SysAlertItem>());
    }
}
