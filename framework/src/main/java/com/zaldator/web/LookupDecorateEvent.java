package com.zaldator.web;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.web.config.LookupAction;

/**
 * A lookup of a view: before it runs its source is the search parameter (StParameter) that the
 * view may change; after it ran its source is the result table, which the view may replace.
 */
public class LookupDecorateEvent {

    private final String componentId;
    private final LookupAction lookupAction;
    private Object source;

    public LookupDecorateEvent(String componentId, LookupAction lookupAction, Object source) {
        this.componentId = componentId;
        this.lookupAction = lookupAction;
        this.source = source;
    }

    public String getComponentId() {
        return componentId;
    }

    public LookupAction getLookupAction() {
        return lookupAction;
    }

    /** The search (lookup type) that the lookup runs. */
    public String getStSearch() {
        return lookupAction == null ? null : lookupAction.getLookupType();
    }

    public Object getSource() {
        return source;
    }

    public void setSource(SqlTable source) {
        this.source = source;
    }
}
