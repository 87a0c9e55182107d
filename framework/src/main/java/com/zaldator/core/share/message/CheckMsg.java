package com.zaldator.core.share.message;

import java.util.List;

public class CheckMsg {

    private String key;
    private String info;
    private String info_desc;
    private Object type;
    private int id;
    private boolean pass = true;
    private boolean htmlMessage;
    private String jsonStr;
    private String exception;
    private String trace;
    private List<MsgLocator> locators = new java.util.ArrayList<>();

    public void setKey(String arg0) {
        this.key = arg0;
    }

    public void setLocators(List<MsgLocator> arg0) {
        this.locators = arg0;
    }

    public boolean isHtmlMessage() {
        return htmlMessage;
    }

    public void setType(Object arg0) {
        this.type = arg0;
    }

    public boolean isPass() {
        return pass;
    }

    public void setInfo(String arg0) {
        this.info = arg0;
    }

    public void setJsonStr(String arg0) {
        this.jsonStr = arg0;
    }

    public String getInfo() {
        return info;
    }

    public Object getException() {
        return exception;
    }

    public List<MsgLocator> getLocators() {
        return locators;
    }

    public void setPass(boolean arg0) {
        this.pass = arg0;
    }

    public void addLocators(MsgLocator arg0) {
        locators.add(arg0);
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setHtmlMessage(boolean arg0) {
        this.htmlMessage = arg0;
    }

    public void setId(int arg0) {
        this.id = arg0;
    }

    public void setInfo_desc(String arg0) {
        this.info_desc = arg0;
    }

    public void setException(String arg0) {
        this.exception = arg0;
    }

    public void setTrace(String arg0) {
        this.trace = arg0;
    }

    public Object getKey() {
        return key;
    }

    public Object getTrace() {
        return trace;
    }

    public String getInfo_desc() {
        return info_desc;
    }
}
