package com.zaldator.ui.component;

import java.io.Serializable;

public class OptionItem {

    public String getLabel() {
        throw new UnsupportedOperationException();
    }

    public Serializable getValue() {
        throw new UnsupportedOperationException();
    }
}
