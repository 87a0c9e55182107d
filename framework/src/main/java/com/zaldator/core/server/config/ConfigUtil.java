package com.zaldator.core.server.config;

import java.net.URI;
import java.net.URL;
import java.io.IOException;

public class ConfigUtil {

    public static String getJarPath(URI arg0) {
        throw new UnsupportedOperationException();
    }

    public static URL[] search(Object arg0, String arg1, String arg2) throws IOException {
        throw new UnsupportedOperationException();
    }
}
