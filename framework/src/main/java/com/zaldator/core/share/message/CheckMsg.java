package com.zaldator.core.share.message;

import java.util.List;

public class CheckMsg {

    public void setKey(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setLocators(List<MsgLocator> arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isHtmlMessage() {
        throw new UnsupportedOperationException();
    }

    public void setType(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isPass() {
        throw new UnsupportedOperationException();
    }

    public void setInfo(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setJsonStr(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getInfo() {
        throw new UnsupportedOperationException();
    }

    public Object getException() {
        throw new UnsupportedOperationException();
    }

    public List<MsgLocator> getLocators() {
        throw new UnsupportedOperationException();
    }

    public void setPass(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void addLocators(MsgLocator arg0) {
        throw new UnsupportedOperationException();
    }

    public String getJsonStr() {
        throw new UnsupportedOperationException();
    }

    public void setHtmlMessage(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setId(int arg0) {
        throw new UnsupportedOperationException();
    }

    public void setInfo_desc(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setException(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTrace(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getKey() {
        throw new UnsupportedOperationException();
    }

    public Object getTrace() {
        throw new UnsupportedOperationException();
    }

    public String getInfo_desc() {
        throw new UnsupportedOperationException();
    }
}
