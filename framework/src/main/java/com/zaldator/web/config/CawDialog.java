package com.zaldator.web.config;

import com.zaldator.bean.view.ViewController;
import com.zaldator.ui.util.FacesUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A dialog that a view opens: the page it shows, its name, the parameters handed to the dialog's
 * controller, the options of its window, and, once it is closed, what it returned. An open dialog
 * is kept by its key in the user's session, where the dialog's own controller finds it.
 */
public class CawDialog implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The page of a question with yes and no buttons (bean coreAskIf). */
    public static final String ASKIF_URL = "/view/erp/core/dialog/askIf.faces";
    /** The page of a message with one button. */
    public static final String MESSAGE_URL = "/view/dialog/message.faces";
    /** The page of the records that refer to a record (bean coreFKMessageDialog), from the message's JSON (jsonStr). */
    public static final String FK_MESSAGE_URL = "/view/erp/core/dialog/tableFKMessage.faces";

    private static final String OPEN_DIALOGS = "com.zaldator.web.openDialogs";

    private final String key = UUID.randomUUID().toString();
    private String url;
    private String dialogName;
    private Object dialogID;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final Map<String, Object> requestParams = new LinkedHashMap<>();
    private final Map<String, String> options = new LinkedHashMap<>();
    private final Map<String, String> data = new LinkedHashMap<>();
    private Object target;
    private boolean withResponse;
    private DialogCallback callback;
    private transient ViewController opener;
    private DialogObject returnObject;

    /**
     * A dialog of the given page and name, or, for DialogType.message, a message dialog that shows
     * the given text.
     */
    public CawDialog(Object urlOrType, String nameOrMessage) {
        if (urlOrType == DialogType.message) {
            this.url = MESSAGE_URL;
            this.dialogName = "message";
            params.put("message", nameOrMessage);
        } else {
            this.url = urlOrType == null ? null : urlOrType.toString();
            this.dialogName = nameOrMessage;
        }
    }

    public CawDialog(String url) {
        this(url, nameOf(url));
    }

    /** The page's file name without its extension: "/view/a/gpsSearch.faces" gives "gpsSearch". */
    private static String nameOf(String url) {
        if (url == null) {
            return "";
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.indexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static CawDialog createDialog(String url) {
        return new CawDialog(url);
    }

    public static CawDialog createDialog(String url, String dialogName) {
        return new CawDialog(url, dialogName);
    }

    /**
     * A yes-or-no question named dialogName, in the given window (null for the current view's).
     */
    public static CawDialog createAskif(String dialogName, DialogTarget target, String message, String title) {
        CawDialog dialog = new CawDialog(ASKIF_URL, dialogName);
        dialog.setTarget(target);
        dialog.addParam("message", message);
        dialog.addParam("title", title);
        dialog.setOption("ftype", "askif");
        dialog.setOption("title", title == null ? "" : title);
        return dialog;
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The page with its request parameters and the dialog's key, as the client opens it; a page named
     * without its extension is the .faces page of that name.
     */
    public String getRequestUrl() {
        StringBuilder address = new StringBuilder(url == null ? "" : url);
        String page = address.toString().replaceAll("\\?.*$", "");
        if (!page.isEmpty() && page.substring(page.lastIndexOf('/') + 1).indexOf('.') < 0) {
            address.insert(page.length(), ".faces");
        }
        Map<String, Object> query = new LinkedHashMap<>(requestParams);
        query.put(ViewController.DIALOG_ID_PARAM, key);
        for (Map.Entry<String, Object> entry : query.entrySet()) {
            address.append(address.indexOf("?") < 0 ? '?' : '&');
            address.append(encode(entry.getKey())).append('=').append(encode(String.valueOf(entry.getValue())));
        }
        return address.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getDialogName() {
        return dialogName;
    }

    public void setDialogName(String dialogName) {
        this.dialogName = dialogName;
    }

    /**
     * The id that the opener gave the dialog, else its key.
     */
    public Object getDialogID() {
        return dialogID == null ? key : dialogID;
    }

    public void setDialogID(Object dialogID) {
        this.dialogID = dialogID;
    }

    /** Parameters handed to the dialog's controller (DialogController.getParam). */
    public void addParam(String name, Object value) {
        params.put(name, value);
    }

    public Map getParams() {
        return params;
    }

    /** Parameters added to the page's address. */
    public void addRequestParam(String name, Object value) {
        requestParams.put(name, value);
    }

    public Map<String, Object> getRequestParams() {
        return requestParams;
    }

    /** Options of the dialog's window: title, width, height, button labels. */
    public void setOption(String name, String value) {
        options.put(name, value);
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void setData(String name, String value) {
        data.put(name, value);
    }

    public Object getData(String name) {
        return data.get(name);
    }

    /**
     * The window the dialog opens in: null for the opening view's, DialogTarget.frame for the
     * frame's.
     */
    public void setTarget(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }

    /** Whether closing a message dialog answers the opener. */
    public void setWithResponse(boolean withResponse) {
        this.withResponse = withResponse;
    }

    public boolean isWithResponse() {
        return withResponse;
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public DialogCallback getCallback() {
        return callback;
    }

    public ViewController getOpener() {
        return opener;
    }

    /**
     * Registers the dialog as open for the given view, so that its controller and the opener's
     * callback find it by its key.
     */
    public void open(ViewController opener) {
        this.opener = opener;
        this.returnObject = null;
        openDialogs().put(key, this);
    }

    public static CawDialog findDialog(String key) {
        return key == null ? null : openDialogs().get(key);
    }

    public static void removeDialog(String key) {
        openDialogs().remove(key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, CawDialog> openDialogs() {
        return (Map<String, CawDialog>) FacesUtil.getSessionMap().computeIfAbsent(OPEN_DIALOGS,
                name -> new ConcurrentHashMap<String, CawDialog>());
    }

    public void setReturn(DialogObject returnObject) {
        this.returnObject = returnObject;
    }

    public DialogObject getReturn() {
        return returnObject;
    }

    public DialogObject.DialogStatus getCloseStatus() {
        return returnObject == null ? null : returnObject.getStatus();
    }

    /** What the dialog returned. */
    public Object getCloseObject() {
        return returnObject == null ? null : returnObject.getResult();
    }

    public enum DialogTarget {
        frame;
    }

    public enum DialogType {
        message;
    }
}
