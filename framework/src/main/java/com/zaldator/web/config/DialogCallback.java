package com.zaldator.web.config;

/**
 * Answers the view that opened a dialog once the dialog is closed; without one, the view's bean
 * and listeners get the dialog through dialogCallback.
 */
public interface DialogCallback {

    void processAction(CawDialog dialog);
}
