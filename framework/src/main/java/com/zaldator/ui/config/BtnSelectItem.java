package com.zaldator.ui.config;

import com.zaldator.ui.component.buttonselect.BtnSelectOption;

public class BtnSelectItem extends BtnSelectOption {

    public void setDescription(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setStyle(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setIcon(ImageImpl arg0) {
        throw new UnsupportedOperationException();
    }

    public void setValue(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
