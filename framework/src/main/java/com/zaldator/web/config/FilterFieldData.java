package com.zaldator.web.config;

import java.io.Serializable;
import java.util.List;

public class FilterFieldData implements Serializable {

    public void addNode(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public void addField(FilterField arg0) {
        throw new UnsupportedOperationException();
    }

    public List getNode() {
        throw new UnsupportedOperationException();
    }
}
