package com.zaldator.core.share.app;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** An application of the program (ce01_core, ce01_ac, ...), its place in the order of applications, the deployment that holds it
 *  and the applications it is built on. */
public class App implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int order;
    private final String ear;
    private final List<String> bases;

    public App(String name, int order, String ear, String... bases) {
        this.name = name;
        this.order = order;
        this.ear = ear;
        this.bases = Collections.unmodifiableList(Arrays.asList(bases));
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

    /** The applications whose modules and code this one uses. */
    public List<String> getBases() {
        return bases;
    }
}
