package com.zaldator.ui.component.image;

import javax.faces.component.UIGraphic;

public class Image extends UIGraphic {

    public void setName(String arg0) {
        throw new UnsupportedOperationException();
    }
}
