package com.zaldator.web.component.inputImage;

import javax.faces.component.UIInput;

/**
 * An image field whose value is the code of its image.
 */
public class InputImage extends UIInput {

    public void setValue(String imageCode) {
        super.setValue(imageCode);
    }
}
