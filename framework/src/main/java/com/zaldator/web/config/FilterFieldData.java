package com.zaldator.web.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields offered in a filter panel, groups and fields in the order they were added.
 */
public class FilterFieldData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<FilterField> node = new ArrayList<>();

    public void addField(FilterField field) {
        node.add(field);
    }

    public void addNode(Object field) {
        addField((FilterField) field);
    }

    public List getNode() {
        return node;
    }
}
