package com.zaldator.web.config;

public class NavMenu {

    public NavMenuItem getRoot() {
        throw new UnsupportedOperationException();
    }
}
