package com.zaldator.bean.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters a column handler of a batch column update is configured with.
 */
public class UpdateColumnHandlerDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> params = new LinkedHashMap<>();

    public void setParam(String name, Object value) {
        params.put(name, value);
    }

    public Object getParam(String name) {
        return params.get(name);
    }
}
