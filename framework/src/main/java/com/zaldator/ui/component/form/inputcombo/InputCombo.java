package com.zaldator.ui.component.form.inputcombo;

import java.util.ArrayList;
import java.util.Collection;

import javax.faces.component.UIInput;

public class InputCombo extends UIInput {

    public void setDataOption(ArrayList<ComboOption> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setInfo(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getValue() {
        throw new UnsupportedOperationException();
    }

    public Collection<ComboOption> getDataOption() {
        throw new UnsupportedOperationException();
    }

    public void setLabel(String arg0) {
        throw new UnsupportedOperationException();
    }
}
