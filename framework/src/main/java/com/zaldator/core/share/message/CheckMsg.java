/*
 * Carries the outcome of one check between server code and REST callers: whether it passed, its
 * id, key and type, the user text in info_desc, debug text, and the locators of the cells at
 * fault. A new instance is a passing Info message with empty texts and no locators. WsLib.getError
 * rebuilds instances from the JSON body of a failed call.
 */
package com.zaldator.core.share.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of one check: passed or not, the error key and id, the text shown to the user
 * (info_desc), debug information (info, trace, exception), and the locators of the table cells
 * that caused it. EJBs return it, REST calls carry it as JSON.
 */
public class CheckMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This starts as true, so a message counts as passed until setPass(false) is called.
     */
    private boolean pass = true;
    private int id;
    private String key = "";
    private MsgType type = MsgType.Info;
    private String info = "";
    private String info_desc = "";
    private String jsonStr = "";
    private String exception = "";
    private String trace = "";
    private boolean htmlMessage;
    /**
     * The list is never null: it starts empty, and setLocators swaps a null for a new empty list.
     */
    private List<MsgLocator> locators = new ArrayList<>();

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public MsgType getType() {
        return type;
    }

    public void setType(MsgType type) {
        this.type = type;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getInfo_desc() {
        return info_desc;
    }

    public void setInfo_desc(String info_desc) {
        this.info_desc = info_desc;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getTrace() {
        return trace;
    }

    public void setTrace(String trace) {
        this.trace = trace;
    }

    public boolean isHtmlMessage() {
        return htmlMessage;
    }

    public void setHtmlMessage(boolean htmlMessage) {
        this.htmlMessage = htmlMessage;
    }

    public List<MsgLocator> getLocators() {
        return locators;
    }

    public void setLocators(List<MsgLocator> locators) {
        // This keeps the given list itself, not a copy, so later addLocators calls add to that
        // same list.
        this.locators = locators == null ? new ArrayList<>() : locators;
    }

    public void addLocators(MsgLocator locator) {
        // Appends to whichever list is current, with no check for a null or repeated locator.
        locators.add(locator);
    }
}
