package com.zaldator.core.share.app;

public class App {

    public Object getEar() {
        throw new UnsupportedOperationException();
    }
}
