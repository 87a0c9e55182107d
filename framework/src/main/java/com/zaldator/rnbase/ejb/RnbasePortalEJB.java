package com.zaldator.rnbase.ejb;

import com.zaldator.CawConfig;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.rnbase.share.interfaces.local.RnbasePortalLocal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ejb.EJBException;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * The registration portal service (JNDI name "mac_rnbase/rnbasePortalEJB"): it checks the pass
 * phrase of the outside system that calls the portals, and finds the login queue entry of a
 * portal.
 */
@Stateless(name = "mac_rnbase/rnbasePortalEJB")
@Local(RnbasePortalLocal.class)
public class RnbasePortalEJB implements RnbasePortalLocal {

    /** The setting that holds the pass phrase of the outside system. */
    public static final String PASS_PHRASE_SETTING = "rnbase.passPhrase";

    /**
     * Whether the caller holds the pass phrase; with no pass phrase set every caller is refused.
     */
    @Override
    public boolean checkM18PassPhase(String token) {
        String passPhrase = CawConfig.getConfig(PASS_PHRASE_SETTING);
        return passPhrase != null && !passPhrase.isEmpty() && passPhrase.equals(token);
    }

    /**
     * The id of the portal's login queue entry, or 0 when the portal (uuid) has no such entry.
     */
    @Override
    public long getPortalId(String uuid, String queueId) {
        String sql = "select id from rnportalqlist where uuid = ? and id = ?";
        try (Connection connection = CawDs.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid);
            statement.setLong(2, Long.parseLong(queueId));
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getLong(1) : 0;
            }
        } catch (SQLException e) {
            throw new EJBException(e);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
