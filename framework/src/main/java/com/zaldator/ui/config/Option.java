package com.zaldator.ui.config;

public class Option {

    public Option(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void add(String arg0, Option arg1) {
        throw new UnsupportedOperationException();
    }

    public void setCacheMode(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void addAttribute(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public Object get(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getAttribute(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getAttributeValue(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public Object getAttributeValue(String arg0) {
        throw new UnsupportedOperationException();
    }
}
