package com.zaldator.web.config;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A field offered in a filter panel: its key, the key of its group, its label (a message or
 * message code) and its pattern; a group has no pattern.
 */
public class FilterField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String parentKey;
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

    public String getKey() {
        return key;
    }

    public String getParentKey() {
        return parentKey;
    }

    public String getMessCode() {
        return messCode;
    }

    public void setMessCode(String messCode) {
        this.messCode = messCode;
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
