package com.zaldator.rnbase.share.interfaces.local;

public class RnbasePortalLocal {

    public long getPortalId(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public boolean checkM18PassPhase(String arg0) {
        throw new UnsupportedOperationException();
    }
}
