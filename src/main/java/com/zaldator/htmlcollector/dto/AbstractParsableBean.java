/*
 * Base for parsable beans that gives each instance its own mutable context map, which getContext
 * hands out directly rather than as a copy.
 */
package com.zaldator.htmlcollector.dto;

import com.zaldator.erp.sho.share.Parsable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractParsableBean implements Parsable{
    Map<String,Object> context=new HashMap<>();
    public AbstractParsableBean(){
        // Each new bean starts with an empty list under the NOT_EXISTED_IN_HTML key, so that entry
        // is present from construction on.
        context.put("NOT_EXISTED_IN_HTML", new ArrayList<>());
    }
    @Override
    public Map<String, Object> getContext() {
        return context;
    }

}
