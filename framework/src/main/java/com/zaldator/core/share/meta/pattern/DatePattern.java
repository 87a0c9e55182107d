package com.zaldator.core.share.meta.pattern;

/** A date; the code "datetime" also holds the time of day. */
public class DatePattern extends CawPattern {

    private static final long serialVersionUID = 1L;

    public DatePattern() {
        setType("date");
    }
}
