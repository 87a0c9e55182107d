package com.zaldator.ui.component.form.imgupload;

import javax.faces.component.UIInput;

/**
 * An image field whose value is the code of the uploaded image.
 */
public class ImgUpload extends UIInput {

    public void setValue(String imageCode) {
        super.setValue(imageCode);
    }
}
