package com.zaldator.ui.application;

public class WaitAction {

    public String getId() {
        throw new UnsupportedOperationException();
    }
}
