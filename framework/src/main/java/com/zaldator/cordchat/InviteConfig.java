package com.zaldator.cordchat;

import java.util.List;

public class InviteConfig {

    public List getTeam() {
        throw new UnsupportedOperationException();
    }

    public String getRole() {
        throw new UnsupportedOperationException();
    }

    public Object getFooterCond() {
        throw new UnsupportedOperationException();
    }

    public Object getCond() {
        throw new UnsupportedOperationException();
    }
}
