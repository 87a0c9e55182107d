/*
 * Stores an alert and its recipients in one transaction. The alert row goes in first so that its
 * generated id is known, then one recipient row per distinct user points to that id. Both inserts
 * are committed together or rolled back together. Errors are logged rather than thrown, so the
 * caller never learns whether the alert was kept.
 */
package com.zaldator.core.share.util;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.sysalert.SysAlertObj;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Sends system alerts: an alert is kept in sysalert (its class and its data as JSON, see
 * SysAlertObj.saveJsonData) with a row in sysalertrecipient for each user it goes to, unread.
 */
public class SysAlertUtil {

    /** Keeps the alert (a SysAlertObj) for each of the users; nothing when there is no user. */
    public static void sendAlert(Object alert, Collection<Long> userIds) {
        // Anything other than a SysAlertObj is ignored as well, without touching the database.
        if (!(alert instanceof SysAlertObj) || userIds == null || userIds.isEmpty()) {
            return;
        }
        SysAlertObj obj = (SysAlertObj) alert;
        // The creating user is the context user's uid, or 0 when there is no user or the user has
        // no uid.
        long uid = CawContext.getUser() == null || CawContext.getUser().getUid() == null ? 0 : CawContext.getUser().getUid();
        // The same instant is used for both the create date and the last-modify date, so the two
        // match.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try (Connection conn = CawDs.getConnection()) {
            // With auto-commit off, the alert row and its recipient rows are committed or rolled
            // back together.
            conn.setAutoCommit(false);
            try {
                long alertId;
                try (PreparedStatement stmt = conn.prepareStatement("insert into sysalert (alertClass, jsonData, createDate,"
                        + " createUid, lastModifyDate, lastModifyUid) values (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                    stmt.setString(1, obj.getClass().getName());
                    stmt.setString(2, obj.saveJsonData());
                    stmt.setTimestamp(3, now);
                    stmt.setLong(4, uid);
                    stmt.setTimestamp(5, now);
                    stmt.setLong(6, uid);
                    stmt.executeUpdate();
                    try (ResultSet keys = stmt.getGeneratedKeys()) {
                        keys.next();
                        alertId = keys.getLong(1);
                    }
                }
                try (PreparedStatement stmt = conn.prepareStatement(
                        "insert into sysalertrecipient (hId, itemNo, userId, unread) values (?, ?, ?, 1)")) {
                    int itemNo = 0;
                    // The LinkedHashSet drops duplicate ids but keeps their first order, so itemNo
                    // counts 1, 2, 3 over distinct users; for example, [5, 7, 5] gives the rows
                    // (5, 1) and (7, 2).
                    for (Long userId : new LinkedHashSet<>(userIds)) {
                        stmt.setLong(1, alertId);
                        stmt.setInt(2, ++itemNo);
                        stmt.setLong(3, userId);
                        stmt.addBatch();
                    }
                    stmt.executeBatch();
                }
                conn.commit();
            } catch (SQLException e) {
                // Removes the alert row when a recipient insert fails, then rethrows so the error
                // is logged below.
                conn.rollback();
                throw e;
            }
        } catch (SQLException | RuntimeException e) {
            // Swallows the error after logging it, and this includes a failure of the rollback
            // itself.
            CawLog.logException(e);
        }
    }
}
