/*
 * Carries the settings of a numeric input on top of CawPattern, with the constructor fixing the
 * type to "number".
 */
package com.zaldator.core.share.meta.pattern;

/** A number: its length, decimals, limits, display mask and whether thousands go unseparated. */
public class NumberPattern extends CawPattern {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 18 digits with 0 decimals.
     */
    private int length = 18;
    private int decimal;
    /**
     * min and max stay null until set. The setters take a primitive double, so once a limit is set
     * it cannot be cleared back to null through them.
     */
    private Double min;
    private Double max;
    private String mask = "";
    private boolean noSep;

    public NumberPattern() {
        setType("number");
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getDecimal() {
        return decimal;
    }

    public void setDecimal(int decimal) {
        this.decimal = decimal;
    }

    public Double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public boolean isNoSep() {
        return noSep;
    }

    public void setNoSep(boolean noSep) {
        this.noSep = noSep;
    }
}
