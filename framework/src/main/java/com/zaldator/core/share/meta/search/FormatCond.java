package com.zaldator.core.share.meta.search;

public class FormatCond {

    public String getAndOr() {
        throw new UnsupportedOperationException();
    }

    public Object getRightBrackets() {
        throw new UnsupportedOperationException();
    }

    public void setRightFieldA(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getLeftField() {
        throw new UnsupportedOperationException();
    }

    public Object getLeftBrackets() {
        throw new UnsupportedOperationException();
    }

    public void setRightField(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setAndOr(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setCondString(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setOperator(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setLeftField(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getRightField() {
        throw new UnsupportedOperationException();
    }

    public String getOperator() {
        throw new UnsupportedOperationException();
    }

    public int getRightFieldMode() {
        throw new UnsupportedOperationException();
    }
}
