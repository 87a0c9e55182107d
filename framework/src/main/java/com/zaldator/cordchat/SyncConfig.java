package com.zaldator.cordchat;

import java.util.List;

public class SyncConfig {

    public SyncConfig(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isSendInvite() {
        throw new UnsupportedOperationException();
    }

    public List<KickConfig> getKicks() {
        throw new UnsupportedOperationException();
    }

    public String getInviteEmail() {
        throw new UnsupportedOperationException();
    }

    public List<InviteConfig> getInvites() {
        throw new UnsupportedOperationException();
    }

    public String getCordchatId() {
        throw new UnsupportedOperationException();
    }

    public boolean isKickTeam() {
        throw new UnsupportedOperationException();
    }
}
