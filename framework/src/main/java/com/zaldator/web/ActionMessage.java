package com.zaldator.web;

import java.util.List;

public class ActionMessage {

    public ActionMessage(Object arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void setHtmlMessage(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public List<FieldLocator> getLocator() {
        throw new UnsupportedOperationException();
    }

    public void setDelayClose(int arg0) {
        throw new UnsupportedOperationException();
    }

    public void addLocator(FieldLocator arg0) {
        throw new UnsupportedOperationException();
    }

    public String getSummary() {
        throw new UnsupportedOperationException();
    }

    public void setClosable(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setAutoClose(boolean arg0) {
        throw new UnsupportedOperationException();
    }
}
