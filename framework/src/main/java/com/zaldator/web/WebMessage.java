package com.zaldator.web;

public class WebMessage {

    public Object getMessageData() {
        throw new UnsupportedOperationException();
    }

    public boolean isHtmlMessage() {
        throw new UnsupportedOperationException();
    }

    public void setHtmlMessage(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public String getDetail() {
        throw new UnsupportedOperationException();
    }

    public void setDelayClose(int arg0) {
        throw new UnsupportedOperationException();
    }

    public String getSummary() {
        throw new UnsupportedOperationException();
    }

    public boolean isDetailSet() {
        throw new UnsupportedOperationException();
    }

    public void setClosable(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setAutoClose(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public enum MessageType {
        SUCCESS, ERROR, INFO, WARNING;
    }
}
