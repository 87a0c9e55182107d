package com.zaldator.web;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Points at a field of a view (by its locator key) with data about it, such as the value that
 * differs between two versions of a record.
 */
public class FieldLocator implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final Map<String, Object> data = new LinkedHashMap<>();

    public FieldLocator(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setData(String name, Object value) {
        data.put(name, value);
    }

    public Map<String, Object> getData() {
        return data;
    }
}
