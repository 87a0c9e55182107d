package com.zaldator.ui.util;

public class RenderUtil {

    public static String getColorStyle(CawUI.BootstrapElement arg0, CawUI.BootstrapColor arg1) {
        throw new UnsupportedOperationException();
    }
}
