package com.zaldator.web.config;

import com.zaldator.ui.config.FileInputHelper;

public class CawFileReader {

    public static FileInputHelper getInstance() {
        throw new UnsupportedOperationException();
    }
}
