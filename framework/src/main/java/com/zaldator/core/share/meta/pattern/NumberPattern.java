package com.zaldator.core.share.meta.pattern;

public class NumberPattern extends CawPattern {

    public double getMin() {
        throw new UnsupportedOperationException();
    }

    public double getMax() {
        throw new UnsupportedOperationException();
    }

    public Object getMask() {
        throw new UnsupportedOperationException();
    }

    public void setDecimal(int arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getLength() {
        throw new UnsupportedOperationException();
    }

    public Object isNoSep() {
        throw new UnsupportedOperationException();
    }

    public void setMax(double arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMin(double arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getDecimal() {
        throw new UnsupportedOperationException();
    }
}
