package com.zaldator.core.share.meta.mess;

public class MyMessLang {

    public String getDesc() {
        throw new UnsupportedOperationException();
    }

    public Object getI18nLangKey() {
        throw new UnsupportedOperationException();
    }

    public String getLang() {
        throw new UnsupportedOperationException();
    }

    public boolean isExpired() {
        throw new UnsupportedOperationException();
    }

    public boolean isI18nLang() {
        throw new UnsupportedOperationException();
    }

    public String getKey() {
        throw new UnsupportedOperationException();
    }
}
