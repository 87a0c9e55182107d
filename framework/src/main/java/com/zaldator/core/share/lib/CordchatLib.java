package com.zaldator.core.share.lib;

import com.zaldator.logging.CawLog;

import java.util.List;

/**
 * Stand-in for the chat service (Cordchat) that customers and vendors are invited to: the service
 * is not part of this program and none is reachable here. It finds no chat user and invites or
 * removes no one, and says so in the log.
 */
public class CordchatLib {

    private static final String NOT_CONFIGURED = "No chat service (Cordchat) is available: ";

    /** No chat user: "" (the callers read a user's JSON, {"id", "email"}, when there is one). */
    public static String getCordchatUserByEmail(String email) {
        CawLog.info(NOT_CONFIGURED + "no user found by email " + email);
        return "";
    }

    public static void removeUserFromCordchatTeam(List teams, String userId) {
        CawLog.info(NOT_CONFIGURED + userId + " not removed from " + teams);
    }

    public static void inviteToCordchatTeamByEmail(List teams, String email, boolean asGuest) {
        CawLog.info(NOT_CONFIGURED + email + " not invited to " + teams);
    }

    /** No chat user: "". */
    public static String getCordchatUserByName(String name) {
        CawLog.info(NOT_CONFIGURED + "no user found by name " + name);
        return "";
    }
}
