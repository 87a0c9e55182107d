package com.zaldator.ui.application;

public class FacesAssistant {

    public WaitAction registerWaitAction(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void addCallbackParam(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public static FacesAssistant getCurrentInstance() {
        throw new UnsupportedOperationException();
    }

    public void execute(String arg0) {
        throw new UnsupportedOperationException();
    }
}
