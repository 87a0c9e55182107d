package com.zaldator.ui.component.form.inputcombo;

import com.zaldator.ui.component.OptionItem;
import com.zaldator.web.MessAttributeDecorator;

import java.util.List;
import java.util.Map;

public class ComboOption extends OptionItem {

    public void setData(Map<String,Object> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setRendered(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setValueExpression(String arg0, MessAttributeDecorator arg1) {
        throw new UnsupportedOperationException();
    }

    public void setStyleClass(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setDescription(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setDisabled(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public List getStyleClass() {
        throw new UnsupportedOperationException();
    }

    public void setValue(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public void setLabel(String arg0) {
        throw new UnsupportedOperationException();
    }
}
