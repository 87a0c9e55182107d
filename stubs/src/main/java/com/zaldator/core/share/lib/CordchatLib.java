package com.zaldator.core.share.lib;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.logging.CawLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the chat server (Cordchat) that customers and vendors are invited to: that server is
 * not part of this program and cannot be had here, so its users and teams are kept in this server's
 * memory. An email invited to teams becomes a user of the chat ({"id", "email", "username"}, the
 * user name being the email's part before "@") and joins the teams, as a guest or a member; a user
 * removed from teams leaves them; the lookups by email and by user name find the users.
 */
public class CordchatLib {

    private static final Map<String, JSONObject> USERS = new ConcurrentHashMap<>();

    /** Each team's members: user id to whether the user is a guest. */
    private static final Map<String, Map<String, Boolean>> TEAMS = new ConcurrentHashMap<>();

    private static final AtomicLong NEXT_ID = new AtomicLong();

    /** The user of the email as JSON; "" when the chat has none. */
    public static String getCordchatUserByEmail(String email) {
        JSONObject user = find("email", email);
        return user == null ? "" : user.toJSONString();
    }

    public static void removeUserFromCordchatTeam(List teams, String userId) {
        for (Object team : teams) {
            Map<String, Boolean> members = TEAMS.get(String.valueOf(team));
            if (members != null && members.remove(userId) != null) {
                CawLog.info("Cordchat: user " + userId + " left team " + team);
            }
        }
    }

    public static synchronized void inviteToCordchatTeamByEmail(List teams, String email, boolean asGuest) {
        JSONObject user = find("email", email);
        if (user == null) {
            user = new JSONObject();
            user.put("id", String.valueOf(NEXT_ID.incrementAndGet()));
            user.put("email", email);
            user.put("username", email.contains("@") ? email.substring(0, email.indexOf('@')) : email);
            USERS.put(user.getString("id"), user);
        }
        for (Object team : teams) {
            TEAMS.computeIfAbsent(String.valueOf(team), name -> new ConcurrentHashMap<>()).put(user.getString("id"), asGuest);
            CawLog.info("Cordchat: " + email + " joined team " + team + (asGuest ? " as a guest" : " as a member"));
        }
    }

    /** The user of the user name as JSON; "" when the chat has none. */
    public static String getCordchatUserByName(String name) {
        JSONObject user = find("username", name);
        return user == null ? "" : user.toJSONString();
    }

    private static JSONObject find(String field, String value) {
        for (JSONObject user : USERS.values()) {
            if (value != null && value.equalsIgnoreCase(user.getString(field))) {
                return user;
            }
        }
        return null;
    }
}
