package com.zaldator.ui.util;

/**
 * Names of the Bootstrap elements and colours the renderers use.
 */
public class CawUI {

    public enum BootstrapElement {
        button;
    }

    public enum BootstrapColor {
        primary;
    }
}
