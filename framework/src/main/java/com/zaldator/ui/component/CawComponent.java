package com.zaldator.ui.component;

import javax.faces.component.UIComponent;
import javax.faces.view.facelets.FaceletContext;

/**
 * A component of the program that hears when the page builds it. The defaults do nothing.
 */
public interface CawComponent {

    /** Called when the component is created, before its attributes and children are set. */
    default void onComponentCreated(FaceletContext context, UIComponent parent) {
    }

    /** Called once the component's attributes and children are set. */
    default void onComponentPopulated(FaceletContext context, UIComponent parent) {
    }

    /** The role of the component on the client; null for none. */
    default String getRole() {
        return null;
    }

    /** The name of the component's client object; null for none. */
    default String getCawObj() {
        return null;
    }
}
