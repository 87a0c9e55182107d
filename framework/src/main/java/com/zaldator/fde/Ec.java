package com.zaldator.fde;

public class Ec {

    public static boolean cb(String arg0) {
        throw new UnsupportedOperationException();
    }
}
