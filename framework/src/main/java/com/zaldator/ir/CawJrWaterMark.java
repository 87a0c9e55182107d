package com.zaldator.ir;

public class CawJrWaterMark {

    public void putWarkMark(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
