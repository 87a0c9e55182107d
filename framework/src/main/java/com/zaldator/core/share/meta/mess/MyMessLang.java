package com.zaldator.core.share.meta.mess;

import java.io.Serializable;

/**
 * A language of the program: its id, its key ("en", "zh-CN", ...), its name, whether it is
 * retired, and whether data columns hold a text of their own in it (an i18n language; the
 * column "desc" then has "desc_" + i18nLangKey).
 */
public class MyMessLang implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String key;
    private String desc;
    private boolean i18nLang;
    private boolean expired;

    public MyMessLang(long id, String key, String desc, boolean i18nLang) {
        this.id = id;
        this.key = key;
        this.desc = desc;
        this.i18nLang = i18nLang;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /** The language of the messages: the key itself. */
    public String getLang() {
        return key;
    }

    public String getI18nLangKey() {
        return key;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isI18nLang() {
        return i18nLang;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}
