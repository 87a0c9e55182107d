package com.zaldator.core.share.lib;

import java.util.List;

public class PdfLib {

    public static void appendPdf(List<String> arg0, String arg1, Object arg2) {
        throw new UnsupportedOperationException();
    }
}
