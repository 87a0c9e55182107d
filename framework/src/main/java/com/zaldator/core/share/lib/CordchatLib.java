package com.zaldator.core.share.lib;

import java.util.List;

public class CordchatLib {

    public static String getCordchatUserByEmail(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void removeUserFromCordchatTeam(List arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void inviteToCordchatTeamByEmail(List arg0, String arg1, boolean arg2) {
        throw new UnsupportedOperationException();
    }

    public static String getCordchatUserByName(String arg0) {
        throw new UnsupportedOperationException();
    }
}
