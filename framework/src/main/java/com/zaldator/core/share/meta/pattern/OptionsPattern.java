package com.zaldator.core.share.meta.pattern;

import java.util.ArrayList;
import java.util.List;

/** A value chosen from a fixed list of items; valueClass names the Java type of the values. */
public class OptionsPattern extends CawPattern {

    private static final long serialVersionUID = 1L;

    private String valueClass = "String";
    private List<OptionItem> items = new ArrayList<>();

    public OptionsPattern() {
        setType("options");
    }

    public String getValueClass() {
        return valueClass;
    }

    public void setValueClass(String valueClass) {
        this.valueClass = valueClass;
    }

    public List<OptionItem> getItems() {
        return items;
    }

    @SuppressWarnings("unchecked")
    public void setItems(List<? extends Object> items) {
        this.items = (List<OptionItem>) items;
    }
}
