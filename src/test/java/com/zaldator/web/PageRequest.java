package com.zaldator.web;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;
import javax.faces.context.PartialViewContext;
import javax.faces.context.PartialViewContextWrapper;

/**
 * The request of a page (not an Ajax one) whose view holds the given components, made the current FacesContext for
 * the screen tests that post to a bean outside a server; release() ends it.
 */
public final class PageRequest {

    private PageRequest() {
    }

    public static FacesContext open(UIComponent... components) {
        UIViewRoot root = new UIViewRoot() {
            @Override
            public Iterator<UIComponent> getFacetsAndChildren() {
                return List.of(components).iterator();
            }

            @Override
            public Map<String, Object> getViewMap(boolean create) {
                return new HashMap<>(); // a view that holds no beans yet
            }
        };
        Map<Object, Object> attributes = new HashMap<>();
        return new FacesContextWrapper(null) {
            {
                setCurrentInstance(this);
            }

            @Override
            public UIViewRoot getViewRoot() {
                return root;
            }

            @Override
            public Map<Object, Object> getAttributes() {
                return attributes;
            }

            @Override
            public PartialViewContext getPartialViewContext() {
                return new PartialViewContextWrapper(null) {
                    @Override
                    public boolean isAjaxRequest() {
                        return false;
                    }
                };
            }

            @Override
            public void release() {
                setCurrentInstance(null);
            }
        };
    }
}
