package com.zaldator.core.ejb.eao.file;

public class FileCurdEao {

    public long saveFile(String arg0, byte[] arg1, String arg2) {
        throw new UnsupportedOperationException();
    }
}
