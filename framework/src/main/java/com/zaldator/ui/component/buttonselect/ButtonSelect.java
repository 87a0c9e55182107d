package com.zaldator.ui.component.buttonselect;

import java.util.List;
import java.util.Map;

import javax.faces.component.UIInput;

public class ButtonSelect extends UIInput {

    public Map getAttributes() {
        throw new UnsupportedOperationException();
    }

    public List<BtnSelectOption> getAllOptions() {
        throw new UnsupportedOperationException();
    }
}
