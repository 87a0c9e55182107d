package com.zaldator.core.share.meta.mess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The languages of the program, by key, and the default one. */
public class MessInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, MyMessLang> langs = new LinkedHashMap<>();
    private String defLangKey;

    void addLang(MyMessLang lang) {
        langs.put(lang.getKey(), lang);
        if (defLangKey == null) {
            defLangKey = lang.getKey();
        }
    }

    public Map<String, MyMessLang> getLangs() {
        return langs;
    }

    /** The language of the id; the default language when no language has it. */
    public MyMessLang getLang(long id) {
        for (MyMessLang lang : langs.values()) {
            if (lang.getId() == id) {
                return lang;
            }
        }
        return langs.get(defLangKey);
    }

    /** The languages in use in which data columns hold texts of their own. */
    public List<MyMessLang> getI18nLangList() {
        List<MyMessLang> list = new ArrayList<>();
        for (MyMessLang lang : langs.values()) {
            if (lang.isI18nLang() && !lang.isExpired()) {
                list.add(lang);
            }
        }
        return list;
    }

    public String getDefLangKey() {
        return defLangKey;
    }
}
