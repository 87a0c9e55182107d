package com.zaldator.web.config;

import java.io.Serializable;

/**
 * A user's navigation menu.
 */
public class NavMenu implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The code of the root item of the program's menu. */
    public static final String ROOT_CODE = "root";

    private final NavMenuItem root;

    public NavMenu(NavMenuItem root) {
        this.root = root;
    }

    public NavMenuItem getRoot() {
        return root;
    }
}
