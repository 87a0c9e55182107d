package com.zaldator.ui.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A configured element of a component, such as a column or a column group of an edit table: its
 * type, its attributes and its named child elements.
 */
public class Option implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private final Map<String, Option> children = new LinkedHashMap<>();
    private boolean cacheMode;

    public Option(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void addAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Object getAttributeValue(String name) {
        return attributes.get(name);
    }

    public Object getAttributeValue(String name, Object defaultValue) {
        Object value = attributes.get(name);
        return value == null ? defaultValue : value;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /** A child element of this name; a path such as editTable.columns names a list the child joins. */
    @SuppressWarnings("unchecked")
    public void add(String name, Option child) {
        if (name.indexOf('.') > 0) {
            ((List<Option>) attributes.computeIfAbsent(name, key -> new ArrayList<Option>())).add(child);
        } else {
            children.put(name, child);
        }
    }

    /** An attribute, else a child element, of this name. */
    public Object get(String name) {
        return attributes.containsKey(name) ? attributes.get(name) : children.get(name);
    }

    public List<Option> getChildren() {
        return new ArrayList<>(children.values());
    }

    /**
     * Whether the element is kept when its component is built again, so a bean can find and
     * reuse it.
     */
    public void setCacheMode(boolean cacheMode) {
        this.cacheMode = cacheMode;
    }

    public boolean isCacheMode() {
        return cacheMode;
    }
}
