package com.zaldator.core.share.meta.pattern;

import java.io.Serializable;

/**
 * How a value is entered and shown. The type names the kind: text, number, date, boolean,
 * image, options or lookup; the code is the pattern's name (for a lookup, the search it opens).
 */
public class CawPattern implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String type;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
