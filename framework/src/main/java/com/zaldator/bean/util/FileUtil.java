package com.zaldator.bean.util;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.faces.context.ExternalContext;

public class FileUtil {

    public static void download(FileInputStream arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void fileStreamToRespStream(InputStream arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void fileToRespStream(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void streamToRespStream(ExternalContext arg0, FileInputStream arg1) {
        throw new UnsupportedOperationException();
    }
}
