/*
 * Serializable bean that names an image by its resource library and name, together with the style
 * classes to apply to it. All three fields are plain properties that stay null until they are set.
 */
package com.zaldator.ui.config;

import java.io.Serializable;

/**
 * An image of a resource library, with its classes.
 */
public class ImageImpl implements Serializable {

    private static final long serialVersionUID = 1L;

    private String library;
    private String name;
    private String styleClass;

    public String getLibrary() {
        return library;
    }

    public void setLibrary(String library) {
        this.library = library;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStyleClass() {
        return styleClass;
    }

    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }
}
