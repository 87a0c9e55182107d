package com.zaldator.web.config;

import java.io.Serializable;

public class FilterField {

    public FilterField(String arg0, String arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static <T> T createField(String arg0, String arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static FilterField createGroup(String arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public void setMessCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setOption(String arg0, Serializable arg1) {
        throw new UnsupportedOperationException();
    }
}
