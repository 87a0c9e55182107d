package com.zaldator.web.component.tree.event;

import java.util.Map;

public class TreeAddBehaviorEvent {

    public Map<String,String> getParams() {
        throw new UnsupportedOperationException();
    }
}
