package com.zaldator.web.config;

import java.io.Serializable;

/**
 * What a dialog closed with: its status (the button that closed it) and the result it hands back.
 */
public class DialogObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DialogStatus status;
    private final Object result;

    public DialogObject(DialogStatus status, Object result) {
        this.status = status;
        this.result = result;
    }

    public DialogStatus getStatus() {
        return status;
    }

    public Object getResult() {
        return result;
    }

    public enum DialogStatus {
        OK, YES, CANCEL, NO;
    }
}
