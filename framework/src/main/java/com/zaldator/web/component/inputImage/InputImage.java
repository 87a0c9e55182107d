package com.zaldator.web.component.inputImage;

import javax.faces.component.UIInput;

public class InputImage extends UIInput {

    public void setValue(String arg0) {
        throw new UnsupportedOperationException();
    }
}
