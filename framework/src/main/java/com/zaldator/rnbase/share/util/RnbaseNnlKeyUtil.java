package com.zaldator.rnbase.share.util;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The login keys that the outside system gives to portal users.
 */
public class RnbaseNnlKeyUtil {

    /** Sets the flag of the portal user who holds the key. */
    public static void updatePortalUserFlag(String nnlKey, int flag) {
        String sql = "update rnportaluser set flag = ? where nnlKey = ?";
        try (Connection connection = CawDs.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, flag);
            statement.setString(2, nnlKey);
            statement.executeUpdate();
        } catch (SQLException e) {
            CawLog.logException(e);
        }
    }
}
