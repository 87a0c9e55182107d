package com.zaldator.web.config;

import com.zaldator.ui.config.FileInputHelper;

/**
 * Gives the pages the helper of their file inputs.
 */
public class CawFileReader {

    private static final FileInputHelper HELPER = new FileInputHelper();

    public static FileInputHelper getInstance() {
        return HELPER;
    }
}
