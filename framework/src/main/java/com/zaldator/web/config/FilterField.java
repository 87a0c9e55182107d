package com.zaldator.web.config;

import com.zaldator.ui.config.ZTreeSimpleNode;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A field offered in a filter panel: its key, the key of its group, its label (a message or
 * message code) and its pattern; a group has no pattern. It is a node of the field tree too (the
 * formula editors take a field's key as their variable, its label as the variable's name).
 */
public class FilterField extends ZTreeSimpleNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String messCode;
    private final String pattern;
    private final boolean group;
    private final Map<String, Serializable> options = new LinkedHashMap<>();

    public FilterField(String key, String parentKey, String messCode, String pattern) {
        this(key, parentKey, messCode, pattern, false);
    }

    private FilterField(String key, String parentKey, String messCode, String pattern, boolean group) {
        this.key = key;
        this.parentKey = parentKey;
        this.name = messCode;
        this.value = group ? null : key;
        this.messCode = messCode;
        this.pattern = pattern;
        this.group = group;
    }

    @SuppressWarnings("unchecked")
    public static <T> T createField(String key, String parentKey, String messCode, String pattern) {
        return (T) new FilterField(key, parentKey, messCode, pattern, false);
    }

    public static FilterField createGroup(String key, String parentKey, String messCode) {
        return new FilterField(key, parentKey, messCode, null, true);
    }

    public String getMessCode() {
        return messCode;
    }

    public void setMessCode(String messCode) {
        this.messCode = messCode;
        this.name = messCode;
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isGroup() {
        return group;
    }

    /** An option of the field's input, such as "type" "options" and its "options". */
    public void setOption(String name, Serializable value) {
        options.put(name, value);
    }

    public Map<String, Serializable> getOptions() {
        return options;
    }
}
