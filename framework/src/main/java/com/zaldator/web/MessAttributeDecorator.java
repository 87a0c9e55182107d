package com.zaldator.web;

import com.zaldator.core.share.server.CawGlobal;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An attribute value given as a message code, resolved in the user's language each time it is
 * read. "#a#.#b#" joins the messages of a and b: each #code# is replaced by its message.
 */
public class MessAttributeDecorator implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern CODE = Pattern.compile("#([^#]+)#");

    private final Object messCode;

    public MessAttributeDecorator(Object messCode) {
        this.messCode = messCode;
    }

    public MessAttributeDecorator() {
        this(null);
    }

    public Object getValue() {
        if (messCode == null) {
            return "";
        }
        String code = messCode.toString();
        if (code.indexOf('#') < 0) {
            return CawGlobal.getMess(code);
        }
        Matcher matcher = CODE.matcher(code);
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(text, Matcher.quoteReplacement(CawGlobal.getMess(matcher.group(1))));
        }
        matcher.appendTail(text);
        return text.toString();
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
