package com.zaldator.web.config;

import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.MessAttributeDecorator;

/**
 * A combo box option whose label is a message code, shown in the user's language.
 */
public class MessComboOption extends ComboOption {

    private static final long serialVersionUID = 1L;

    private String messCode;

    public String getMessCode() {
        return messCode;
    }

    public void setMessCode(String messCode) {
        this.messCode = messCode;
        setValueExpression("label", new MessAttributeDecorator(messCode));
    }
}
