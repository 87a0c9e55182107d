package com.zaldator.ui.component;

import javax.faces.component.UIComponent;
import javax.faces.view.facelets.FaceletContext;

public interface CawComponent {

    default void onComponentPopulated(FaceletContext arg0, UIComponent arg1) {
        throw new UnsupportedOperationException();
    }

    default String getRole() {
        throw new UnsupportedOperationException();
    }

    default String getCawObj() {
        throw new UnsupportedOperationException();
    }

    default void onComponentCreated(FaceletContext arg0, UIComponent arg1) {
        throw new UnsupportedOperationException();
    }
}
