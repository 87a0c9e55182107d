package com.zaldator.core.share.app;

public class AppManager {

    public static App getApp(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static int getAppOrder(String arg0) {
        throw new UnsupportedOperationException();
    }
}
