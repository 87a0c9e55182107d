package com.zaldator.ui.component.form.imgupload;

import javax.faces.component.UIInput;

public class ImgUpload extends UIInput {

    public void setValue(String arg0) {
        throw new UnsupportedOperationException();
    }
}
