package com.zaldator.core.share.lib;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.IOException;

public class FileLib {

    public static void copyFile(BufferedInputStream arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static File createTempFile(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public static void writeStream(InputStream arg0, File arg1) {
        throw new UnsupportedOperationException();
    }

    public static File createJavaFile(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static File createJavaFile(Object arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void createFolder(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static String encodeFileName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static byte[] getBytes(File arg0) throws IOException {
        throw new UnsupportedOperationException();
    }
}
