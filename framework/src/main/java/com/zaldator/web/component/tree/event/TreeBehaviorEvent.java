package com.zaldator.web.component.tree.event;

import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.behavior.Behavior;
import javax.faces.event.BehaviorEvent;
import javax.faces.event.FacesListener;

/**
 * An event of a tree (a node checked, added, ...) with the parameters the client sent.
 */
public class TreeBehaviorEvent extends BehaviorEvent {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> params;

    public TreeBehaviorEvent(UIComponent tree, Behavior behavior, Map<String, String> params) {
        super(tree, behavior);
        this.params = params;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /** The tree's handler is called by the tree itself, not through listeners. */
    @Override
    public boolean isAppropriateListener(FacesListener listener) {
        return false;
    }

    @Override
    public void processListener(FacesListener listener) {
    }
}
