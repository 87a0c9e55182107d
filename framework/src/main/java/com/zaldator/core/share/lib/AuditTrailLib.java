/*
 * Writes audit entries to the audittrail table as one JDBC batch in a single transaction, stamping
 * each with the same time and the current user's id.
 */
package com.zaldator.core.share.lib;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.dto.AuditTrailData;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/** The audit trail: what was done to which record, by whom and when (audittrail). */
public class AuditTrailLib {

    /** Keeps the entries, as done now by the current user, together or not at all. */
    public static void addAuditTrail(List<AuditTrailData> datas) {
        // Returns before opening a connection, so an empty list costs no database work.
        if (datas == null || datas.isEmpty()) {
            return;
        }
        // Uid 0 stands for no user or a user without a uid.
        long uid = CawContext.getUser() == null || CawContext.getUser().getUid() == null ? 0 : CawContext.getUser().getUid();
        // One timestamp serves the whole batch, so entries written together share createDate.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try (Connection conn = CawDs.getConnection()) {
            // Turning auto-commit off makes the batch commit or roll back as a whole.
            conn.setAutoCommit(false);
            try (PreparedStatement stmt = conn.prepareStatement("insert into audittrail (beId, moduleName, menuCode, code,"
                    + " `desc`, operation, operationDesc, operationInfo, exeTime, createDate, createUid)"
                    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (AuditTrailData data : datas) {
                    stmt.setLong(1, data.getBeId());
                    stmt.setString(2, data.getModuleName());
                    stmt.setString(3, data.getMenuCode());
                    stmt.setString(4, data.getCode());
                    stmt.setString(5, data.getDesc());
                    stmt.setString(6, data.getOperation());
                    stmt.setString(7, data.getOperationDesc());
                    stmt.setString(8, data.getOperationInfo());
                    stmt.setLong(9, data.getExeTime());
                    stmt.setTimestamp(10, now);
                    stmt.setLong(11, uid);
                    stmt.addBatch();
                }
                stmt.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                // Undoes any rows already sent, then rethrows so the outer catch logs the error.
                conn.rollback();
                throw e;
            }
        } catch (SQLException | RuntimeException e) {
            // Failures are logged and swallowed: the caller gets no exception and the entries are
            // lost.
            CawLog.logException(e);
        }
    }
}
