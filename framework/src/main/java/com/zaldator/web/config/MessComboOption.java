package com.zaldator.web.config;

import com.zaldator.ui.component.form.inputcombo.ComboOption;

public class MessComboOption extends ComboOption {

    public void setMessCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getMessCode() {
        throw new UnsupportedOperationException();
    }
}
