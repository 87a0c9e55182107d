package com.zaldator.bean.dto;

public class ToolbarStatus {

    public ToolbarStatus.Button getSaveAsDraft() {
        throw new UnsupportedOperationException();
    }

    public ToolbarStatus.Button getSaveAsTemplate() {
        throw new UnsupportedOperationException();
    }

    public ToolbarStatus.Button getPrint() {
        throw new UnsupportedOperationException();
    }

    public ToolbarStatus.Button getSaveAndsubmit() {
        throw new UnsupportedOperationException();
    }

    public ToolbarStatus.Button getDelete() {
        throw new UnsupportedOperationException();
    }

    public ToolbarStatus.Button getSave() {
        throw new UnsupportedOperationException();
    }

    public ToolbarStatus.Button getDraft() {
        throw new UnsupportedOperationException();
    }

    public ToolbarStatus.Button getCreate() {
        throw new UnsupportedOperationException();
    }

    public ToolbarStatus.Button getSubmit() {
        throw new UnsupportedOperationException();
    }

    public ToolbarStatus.Button getSaveAsChangenote() {
        throw new UnsupportedOperationException();
    }

    public ToolbarStatus.Button getTemplate() {
        throw new UnsupportedOperationException();
    }

    public ToolbarStatus.Button getSaveAs() {
        throw new UnsupportedOperationException();
    }

    public static class Button {

        public boolean isDisable() {
            throw new UnsupportedOperationException();
        }

        public void setVisible(boolean arg0) {
            throw new UnsupportedOperationException();
        }

        public void setDisable(boolean arg0) {
            throw new UnsupportedOperationException();
        }

        public boolean isVisible() {
            throw new UnsupportedOperationException();
        }
    }
}
