package com.zaldator.core.share.dto.ge;

import com.zaldator.core.share.email.EmailServerCfg;

public class GlobalSetting {

    public boolean isEnableMaximum() {
        throw new UnsupportedOperationException();
    }

    public long getId() {
        throw new UnsupportedOperationException();
    }

    public String getDocDateSeparator() {
        throw new UnsupportedOperationException();
    }

    public String getCordchatToken() {
        throw new UnsupportedOperationException();
    }

    public String getDocDateSequence() {
        throw new UnsupportedOperationException();
    }

    public String getCordchatServer() {
        throw new UnsupportedOperationException();
    }

    public int getDocDateLanguage() {
        throw new UnsupportedOperationException();
    }

    public EmailServerCfg getEmailServerCfg() {
        throw new UnsupportedOperationException();
    }

    public String getDateFormat() {
        throw new UnsupportedOperationException();
    }
}
