package com.zaldator.ui.component.image;

import javax.faces.component.UIGraphic;

/**
 * An image of the program's image library, by name.
 */
public class Image extends UIGraphic {

    public void setName(String name) {
        getAttributes().put("name", name);
    }
}
