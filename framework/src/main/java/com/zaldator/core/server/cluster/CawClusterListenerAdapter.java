package com.zaldator.core.server.cluster;

public class CawClusterListenerAdapter {

    public void run(String arg0) {
        throw new UnsupportedOperationException();
    }
}
