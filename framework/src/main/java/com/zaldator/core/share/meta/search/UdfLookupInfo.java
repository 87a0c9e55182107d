package com.zaldator.core.share.meta.search;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The key words of a user-defined lookup, such as the module it searches. */
public class UdfLookupInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> udfSearchKeyWord = new HashMap<>();

    public Map<String, String> getUdfSearchKeyWord() {
        return udfSearchKeyWord;
    }

    public void setUdfSearchKeyWord(Map<String, String> udfSearchKeyWord) {
        this.udfSearchKeyWord = udfSearchKeyWord;
    }

}
