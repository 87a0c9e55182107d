package com.zaldator.web.config;

public class UserConfig {

    public NavMenu getNavMenu() {
        throw new UnsupportedOperationException();
    }
}
