package com.zaldator.ui.component;

public class SelectItem extends OptionItem {

    public void setDisabled(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setValue(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setLabel(String arg0) {
        throw new UnsupportedOperationException();
    }
}
