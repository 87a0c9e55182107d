package com.zaldator.ui.util;

public class CawUI {

    public enum BootstrapElement {
        button;
    }

    public enum BootstrapColor {
        primary;
    }
}
