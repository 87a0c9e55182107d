package com.zaldator.core.share.lib;

import java.util.List;

public class CordchatLib {

    public static String getCordchatUserByEmail(String email) {
        throw new UnsupportedOperationException();
    }

    public static void removeUserFromCordchatTeam(List teams, String userId) {
        throw new UnsupportedOperationException();
    }

    public static void inviteToCordchatTeamByEmail(List teams, String email, boolean asGuest) {
        throw new UnsupportedOperationException();
    }

    public static String getCordchatUserByName(String name) {
        throw new UnsupportedOperationException();
    }
}
