/*
 * Carries the settings of a text input on top of CawPattern, with the constructor fixing the type
 * to "text"; every value is a plain property with no checks.
 */
package com.zaldator.core.share.meta.pattern;

/** Free text: its maximum length, an input mask or regular expression, trimming and case. */
public class TextPattern extends CawPattern {

    private static final long serialVersionUID = 1L;

    /**
     * 0 unless set.
     */
    private int length;
    private String mask = "";
    private String regex = "";
    /**
     * Empty until set, in which case no search is named.
     */
    private String lookup = "";
    /**
     * Trimming is on by default and upper-casing off, so a pattern that sets nothing trims the
     * text but keeps its case.
     */
    private boolean trim = true;
    private boolean upperCase;

    public TextPattern() {
        setType("text");
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    /** A search offered to fill the text, if any. */
    public String getLookup() {
        return lookup;
    }

    public void setLookup(String lookup) {
        this.lookup = lookup;
    }

    public boolean isTrim() {
        return trim;
    }

    public void setTrim(boolean trim) {
        this.trim = trim;
    }

    public boolean isUpperCase() {
        return upperCase;
    }

    public void setUpperCase(boolean upperCase) {
        this.upperCase = upperCase;
    }
}
