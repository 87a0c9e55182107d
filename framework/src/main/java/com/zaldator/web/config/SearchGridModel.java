package com.zaldator.web.config;

import java.util.ArrayList;

public class SearchGridModel {

    public SearchGridModel(String arg0, ArrayList<Object> arg1) {
        throw new UnsupportedOperationException();
    }

    public void addListener(SearchListener arg0) {
        throw new UnsupportedOperationException();
    }

    public SearchGridModel.Column addColumn(String arg0, String arg1, int arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public SearchGridModel.Column addColumn(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static class Column {

        public void setAlign(String arg0) {
            throw new UnsupportedOperationException();
        }
    }
}
