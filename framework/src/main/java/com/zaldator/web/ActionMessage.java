/*
 * Adds to WebMessage a list of field locators that callers add one by one and read back as the
 * same live list.
 */
package com.zaldator.web;

import java.util.ArrayList;
import java.util.List;

/**
 * A message about an action, pointing at the fields it concerns.
 */
public class ActionMessage extends WebMessage {

    private static final long serialVersionUID = 1L;

    private final List<FieldLocator> locator = new ArrayList<>();

    public ActionMessage(Object messageType, String summary) {
        // Any type that is not a MessageType, null included, becomes INFO.
        super(messageType instanceof MessageType ? (MessageType) messageType : MessageType.INFO, summary);
    }

    public List<FieldLocator> getLocator() {
        return locator;
    }

    public void addLocator(FieldLocator fieldLocator) {
        locator.add(fieldLocator);
    }
}
