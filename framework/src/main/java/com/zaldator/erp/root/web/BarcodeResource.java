package com.zaldator.erp.root.web;

public class BarcodeResource {

    public BarcodeResource(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isBarcodeResource(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
