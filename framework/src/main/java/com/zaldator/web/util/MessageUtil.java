package com.zaldator.web.util;

import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.ActionMessage;
import com.zaldator.web.FieldLocator;
import com.zaldator.web.WebMessage;

import java.io.Serializable;

import javax.faces.component.UIComponent;

/**
 * Posts messages to the view that handles the current request. A message may be given as text or
 * as a WebMessage, with its type first; it may be posted for a component (given as the component
 * or its id) or for the whole view.
 */
public class MessageUtil {

    /** Removes the messages posted so far in this request. */
    public static void clearMessage() {
        FacesAssistant.getCurrentInstance().clearMessages();
    }

    /** A message text or a WebMessage, for the view. */
    public static void postMessage(Object message) {
        post(null, toMessage(null, message));
    }

    /** (type, text), or (component, message). */
    public static void postMessage(Object first, Object second) {
        if (first instanceof WebMessage.MessageType) {
            post(null, toMessage((WebMessage.MessageType) first, second));
        } else {
            post(first, toMessage(null, second));
        }
    }

    /** (component, type, text), or (text or message, autoClose, closable). */
    public static void postMessage(Object first, Object second, Object third) {
        if (second instanceof Boolean && third instanceof Boolean) {
            WebMessage message = toMessage(null, first);
            message.setAutoClose((Boolean) second);
            message.setClosable((Boolean) third);
            post(null, message);
        } else {
            post(first, toMessage((WebMessage.MessageType) second, third));
        }
    }

    /** (type, text, autoClose, closable). */
    public static void postMessage(Object type, String text, boolean autoClose, boolean closable) {
        WebMessage message = toMessage((WebMessage.MessageType) type, text);
        message.setAutoClose(autoClose);
        message.setClosable(closable);
        post(null, message);
    }

    public static void postHtmlMessage(String text) {
        postHtmlMessage(WebMessage.MessageType.INFO, text, true, true);
    }

    public static void postHtmlMessage(Object type, String text) {
        postHtmlMessage(type, text, true, true);
    }

    public static void postHtmlMessage(String text, boolean autoClose, boolean closable) {
        postHtmlMessage(WebMessage.MessageType.INFO, text, autoClose, closable);
    }

    public static void postHtmlMessage(Object type, Object text, boolean autoClose, boolean closable) {
        WebMessage message = toMessage((WebMessage.MessageType) type, text);
        message.setHtmlMessage(true);
        message.setAutoClose(autoClose);
        message.setClosable(closable);
        post(null, message);
    }

    /** A notice: a message that stays until the user closes it. */
    public static void postNotice(String text) {
        postNotice(WebMessage.MessageType.INFO, text);
    }

    public static void postNotice(Object type, String text) {
        WebMessage message = toMessage((WebMessage.MessageType) type, text);
        message.setAutoClose(false);
        message.setClosable(true);
        post(null, message);
    }

    /**
     * The message that shows a check's result: an error unless the check passed, its description
     * as summary and its info as detail, pointing at the fields the check located.
     */
    @SuppressWarnings("unchecked")
    public static <T> T createMessage(CheckMsg msg) {
        String summary = msg.getInfo_desc() == null || msg.getInfo_desc().isEmpty() ? msg.getInfo() : msg.getInfo_desc();
        ActionMessage message = new ActionMessage(msg.isPass() ? WebMessage.MessageType.WARNING
                : WebMessage.MessageType.ERROR, summary);
        message.setHtmlMessage(msg.isHtmlMessage());
        if (msg.getInfo() != null && !msg.getInfo().equals(summary)) {
            message.setDetail(msg.getInfo());
        }
        if (msg instanceof Serializable) {
            message.setMessageData((Serializable) msg);
        }
        if (msg.getLocators() != null) {
            for (MsgLocator msgLocator : msg.getLocators()) {
                FieldLocator locator = new FieldLocator(String.valueOf(msgLocator.getLocatorKey()));
                locator.setData("tableName", msgLocator.getTableName());
                locator.setData("colName", msgLocator.getColName());
                locator.setData("row", msgLocator.getRow());
                locator.setData("tableMess", msgLocator.getTableMess());
                locator.setData("colMess", msgLocator.getColMess());
                message.addLocator(locator);
            }
        }
        return (T) message;
    }

    private static WebMessage toMessage(WebMessage.MessageType type, Object message) {
        if (message instanceof WebMessage) {
            return (WebMessage) message;
        }
        return new WebMessage(type == null ? WebMessage.MessageType.INFO : type,
                message == null ? "" : message.toString());
    }

    private static void post(Object target, WebMessage message) {
        String clientId = null;
        if (target instanceof UIComponent) {
            clientId = ((UIComponent) target).getId();
        } else if (target != null && !target.toString().isEmpty()) {
            clientId = target.toString();
        }
        // a message with no text, detail, component or field (a listener's empty value) has nothing to show
        if (clientId == null && (message.getSummary() == null || message.getSummary().isEmpty())
                && (!message.isDetailSet() || message.getDetail() == null || message.getDetail().isEmpty())
                && !(message instanceof ActionMessage && !((ActionMessage) message).getLocator().isEmpty())) {
            return;
        }
        FacesAssistant.getCurrentInstance().addMessage(clientId, message);
    }
}
