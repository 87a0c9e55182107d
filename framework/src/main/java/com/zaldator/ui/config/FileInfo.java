package com.zaldator.ui.config;

public class FileInfo {

    public Object getKey() {
        throw new UnsupportedOperationException();
    }
}
