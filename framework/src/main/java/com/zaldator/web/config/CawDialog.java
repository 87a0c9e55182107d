package com.zaldator.web.config;

import java.util.Map;

public class CawDialog {

    public CawDialog(Object arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public CawDialog(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getCloseObject() {
        throw new UnsupportedOperationException();
    }

    public void setOption(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void addRequestParam(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public static CawDialog createDialog(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public Object getData(String arg0) {
        throw new UnsupportedOperationException();
    }

    public DialogObject getReturn() {
        throw new UnsupportedOperationException();
    }

    public void setWithResponse(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public static CawDialog createAskif(String arg0, CawDialog.DialogTarget arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static CawDialog createDialog(String arg0) {
        throw new UnsupportedOperationException();
    }

    public DialogObject.DialogStatus getCloseStatus() {
        throw new UnsupportedOperationException();
    }

    public void setTarget(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public Map getParams() {
        throw new UnsupportedOperationException();
    }

    public void setData(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void setCallback(DialogCallback arg0) {
        throw new UnsupportedOperationException();
    }

    public String getDialogName() {
        throw new UnsupportedOperationException();
    }

    public Object getDialogID() {
        throw new UnsupportedOperationException();
    }

    public void addParam(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public void setDialogName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public enum DialogTarget {
        frame;
    }

    public enum DialogType {
        message;
    }
}
