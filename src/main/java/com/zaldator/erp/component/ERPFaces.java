/*
 * Holds the string identifiers that link the progress bar and resource calendar components to
 * their renderers; each component type uses the same string as its renderer type.
 */
package com.zaldator.erp.component;

public class ERPFaces {
    public static class CompType {
        public static final String resourceCalendar = "com.zaldator.faces.resourceCalendar";
        public static final String progressBar = "com.zaldator.faces.progressBar";
    }

    public static class RenderKit {
        public static final String resourceCalendar = "com.zaldator.faces.resourceCalendar";
        public static final String progressBar = "com.zaldator.faces.progressBar";
    }

}
