package com.zaldator.core.share.app;

import java.io.Serializable;

/** An application of the program (ce01_core, ce01_ac, ...), its place in the order of applications and the deployment that holds it. */
public class App implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int order;
    private final String ear;

    public App(String name, int order, String ear) {
        this.name = name;
        this.order = order;
        this.ear = ear;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public String getEar() {
        return ear;
    }
}
