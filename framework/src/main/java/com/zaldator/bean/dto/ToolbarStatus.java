/*
 * Carries whether each toolbar button of a module screen is visible and whether it is disabled.
 * Every button is a final Button created with the instance, so no getter returns null. Callers
 * change a button by setting flags on the object its getter returns, since there is no way to
 * replace it.
 */
package com.zaldator.bean.dto;

import java.io.Serializable;

/**
 * The state of the buttons of a module screen's toolbar (view variable "ToolbarStatus").
 */
public class ToolbarStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One Button per toolbar action, with no setters at this level: the button objects stay the
     * same for the life of the toolbar.
     */
    private final Button create = new Button();
    private final Button save = new Button();
    private final Button saveAs = new Button();
    private final Button saveAsDraft = new Button();
    private final Button saveAsTemplate = new Button();
    private final Button saveAsChangenote = new Button();
    private final Button saveAndsubmit = new Button();
    private final Button submit = new Button();
    private final Button delete = new Button();
    private final Button print = new Button();
    private final Button draft = new Button();
    private final Button template = new Button();

    public Button getCreate() {
        return create;
    }

    public Button getSave() {
        return save;
    }

    public Button getSaveAs() {
        return saveAs;
    }

    public Button getSaveAsDraft() {
        return saveAsDraft;
    }

    public Button getSaveAsTemplate() {
        return saveAsTemplate;
    }

    public Button getSaveAsChangenote() {
        return saveAsChangenote;
    }

    public Button getSaveAndsubmit() {
        return saveAndsubmit;
    }

    public Button getSubmit() {
        return submit;
    }

    public Button getDelete() {
        return delete;
    }

    public Button getPrint() {
        return print;
    }

    public Button getDraft() {
        return draft;
    }

    public Button getTemplate() {
        return template;
    }

    /**
     * Both flags start false, so a new button is hidden but enabled until a caller sets them. It
     * is serializable because ToolbarStatus, which is serializable, holds it in its fields.
     */
    public static class Button implements Serializable {

        private static final long serialVersionUID = 1L;

        private boolean visible;
        private boolean disable;

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isDisable() {
            return disable;
        }

        public void setDisable(boolean disable) {
            this.disable = disable;
        }
    }
}
