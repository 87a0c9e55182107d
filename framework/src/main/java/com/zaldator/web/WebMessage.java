/*
 * Holds a view message whose type and summary are fixed at construction, while detail, HTML flag,
 * closing behaviour and attached data are set afterwards. Attached data must be Serializable,
 * although its getter returns it as Object.
 */
package com.zaldator.web;

import java.io.Serializable;

/**
 * A message shown on a view: its type, summary and detail, and how it closes.
 */
public class WebMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MessageType messageType;
    private final String summary;
    private String detail;
    /**
     * Records that setDetail was called, which tells a detail set to null apart from one never
     * set.
     */
    private boolean detailSet;
    private boolean htmlMessage;
    /**
     * A new message closes on its own and can be closed by the user until a setter says otherwise.
     */
    private boolean autoClose = true;
    private boolean closable = true;
    private int delayClose;
    private Serializable messageData;

    public WebMessage(MessageType messageType, String summary) {
        // A null type becomes INFO and a null summary an empty string, so neither getter returns
        // null.
        this.messageType = messageType == null ? MessageType.INFO : messageType;
        this.summary = summary == null ? "" : summary;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getSummary() {
        return summary;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
        this.detailSet = true;
    }

    public boolean isDetailSet() {
        return detailSet;
    }

    public boolean isHtmlMessage() {
        return htmlMessage;
    }

    public void setHtmlMessage(boolean htmlMessage) {
        this.htmlMessage = htmlMessage;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public boolean isClosable() {
        return closable;
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    /** Milliseconds before an auto closing message closes; 0 for the view's default. */
    public int getDelayClose() {
        return delayClose;
    }

    public void setDelayClose(int delayClose) {
        this.delayClose = delayClose;
    }

    /** What the message was made from, such as a CheckMsg. */
    public Object getMessageData() {
        return messageData;
    }

    public void setMessageData(Serializable messageData) {
        this.messageData = messageData;
    }

    @Override
    public String toString() {
        // Gives, for example, "WARNING: Stock low"; both parts are never null here.
        return messageType + ": " + summary;
    }

    public enum MessageType {
        SUCCESS, ERROR, INFO, WARNING;
    }
}
