package com.zaldator.core.share.meta.mess;

import java.util.List;
import java.util.Map;

public class MessInfo {

    public List<MyMessLang> getI18nLangList() {
        throw new UnsupportedOperationException();
    }

    public Map<String,MyMessLang> getLangs() {
        throw new UnsupportedOperationException();
    }

    public MyMessLang getLang(long arg0) {
        throw new UnsupportedOperationException();
    }

    public String getDefLangKey() {
        throw new UnsupportedOperationException();
    }
}
