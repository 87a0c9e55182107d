package com.zaldator.core.share.meta.pattern;

import java.util.List;

public class OptionsPattern extends CawPattern {

    public Object getValueClass() {
        throw new UnsupportedOperationException();
    }

    public void setItems(List<? extends Object> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setValueClass(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public List<OptionItem> getItems() {
        throw new UnsupportedOperationException();
    }
}
