package com.zaldator.web.component.tree.event;

import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.behavior.Behavior;

/**
 * A node is to be added to a tree; the parameters describe it.
 */
public class TreeAddBehaviorEvent extends TreeBehaviorEvent {

    private static final long serialVersionUID = 1L;

    public TreeAddBehaviorEvent(UIComponent tree, Behavior behavior, Map<String, String> params) {
        super(tree, behavior, params);
    }
}
