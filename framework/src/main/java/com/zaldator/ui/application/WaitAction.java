package com.zaldator.ui.application;

import java.io.Serializable;

/**
 * A long request that the client waits for: the client polls its result by this id.
 */
public class WaitAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;

    public WaitAction(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
