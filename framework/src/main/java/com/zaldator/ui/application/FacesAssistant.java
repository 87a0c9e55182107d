package com.zaldator.ui.application;

import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.web.WebMessage;

import com.alibaba.fastjson.JSONObject;

import org.primefaces.PrimeFaces;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.faces.context.FacesContext;

/**
 * What the handling of one request sends back to the client besides the page: scripts to run,
 * callback parameters, components to update and messages. Inside a JSF request it is kept with the
 * request and, for an ajax request, handed to PrimeFaces' partial response; outside one (a
 * background thread) it is kept for the thread.
 */
public class FacesAssistant {

    private static final String ATTRIBUTE = FacesAssistant.class.getName();
    private static final ThreadLocal<FacesAssistant> OFF_REQUEST = ThreadLocal.withInitial(FacesAssistant::new);

    private final List<String> scripts = new ArrayList<>();
    private final Map<String, Object> callbackParams = new LinkedHashMap<>();
    private final List<String> updates = new ArrayList<>();
    private final List<Map.Entry<String, WebMessage>> messages = new ArrayList<>();

    public static FacesAssistant getCurrentInstance() {
        FacesContext context = FacesContext.getCurrentInstance();
        if (context == null) {
            return OFF_REQUEST.get();
        }
        return (FacesAssistant) context.getAttributes().computeIfAbsent(ATTRIBUTE, key -> new FacesAssistant());
    }

    /**
     * Forgets what was collected for this thread outside a request.
     */
    public static void resetOffRequest() {
        OFF_REQUEST.remove();
    }

    /**
     * PrimeFaces' partial response, for an ajax request; the page renders what a whole request collected
     * (ScreenView).
     */
    private static PrimeFaces primeFaces() {
        FacesContext context = FacesContext.getCurrentInstance();
        return context == null || !context.getPartialViewContext().isAjaxRequest() ? null : PrimeFaces.current();
    }

    /** Runs the script on the client once the response arrives. */
    public void execute(String script) {
        scripts.add(script);
        if (primeFaces() != null) {
            primeFaces().executeScript(script);
        }
    }

    public List<String> getScripts() {
        return scripts;
    }

    public void addCallbackParam(String name, Object value) {
        callbackParams.put(name, value);
        if (primeFaces() != null) {
            primeFaces().ajax().addCallbackParam(name, value);
        }
    }

    public Map<String, Object> getCallbackParams() {
        return callbackParams;
    }

    /** Renders the components of these client ids again. */
    public void update(String clientId) {
        updates.add(clientId);
        if (primeFaces() != null) {
            primeFaces().ajax().update(clientId);
        }
    }

    public List<String> getUpdates() {
        return updates;
    }

    /**
     * Registers a long request by name: its id, under which the work's result (LongRequestLib) is
     * kept, is what the client polls with: the response hands it to the client as longReqKey.
     */
    public WaitAction registerWaitAction(String name) {
        WaitAction action = new WaitAction(name + "_" + UUID.randomUUID(), name);
        LongRequestLib.register(action.getId());
        addCallbackParam("longReqKey", action.getId());
        return action;
    }

    /** Posts a message, for the component of the client id or, with none, for the view. */
    public void addMessage(String clientId, WebMessage message) {
        messages.add(new AbstractMap.SimpleEntry<>(clientId, message));
        if (primeFaces() != null) {
            JSONObject json = new JSONObject();
            json.put("target", clientId);
            json.put("type", message.getMessageType().name());
            json.put("summary", message.getSummary());
            json.put("detail", message.getDetail());
            json.put("html", message.isHtmlMessage());
            json.put("autoClose", message.isAutoClose());
            json.put("closable", message.isClosable());
            json.put("delayClose", message.getDelayClose());
            primeFaces().executeScript("if(window.myFrame){myFrame.showMessage(" + json.toJSONString() + ");}");
        }
    }

    public List<Map.Entry<String, WebMessage>> getMessages() {
        return messages;
    }

    public void clearMessages() {
        messages.clear();
    }
}
