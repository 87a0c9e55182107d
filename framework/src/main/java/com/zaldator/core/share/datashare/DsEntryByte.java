package com.zaldator.core.share.datashare;

public class DsEntryByte {

    public void setKey(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getExtension() {
        throw new UnsupportedOperationException();
    }

    public byte[] getValue() {
        throw new UnsupportedOperationException();
    }

    public String getKey() {
        throw new UnsupportedOperationException();
    }

    public void setExtension(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setValue(byte[] arg0) {
        throw new UnsupportedOperationException();
    }
}
