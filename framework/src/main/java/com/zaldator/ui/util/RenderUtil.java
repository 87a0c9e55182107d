package com.zaldator.ui.util;

/**
 * Helpers of the renderers.
 */
public class RenderUtil {

    /** The Bootstrap class of an element in a colour: button and primary give "btn-primary". */
    public static Object getColorStyle(CawUI.BootstrapElement element, CawUI.BootstrapColor color) {
        String prefix = element == CawUI.BootstrapElement.button ? "btn" : element.name();
        return prefix + "-" + color.name();
    }
}
