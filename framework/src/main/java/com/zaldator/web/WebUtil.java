package com.zaldator.web;

import com.zaldator.CawConfig;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.NamecardData;
import com.zaldator.bean.view.ViewController;
import com.zaldator.bean.view.ViewData;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.UserConfig;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.util.MessageUtil;

import com.alibaba.fastjson.JSONObject;

import org.apache.http.HttpResponse;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;
import javax.faces.context.FacesContext;

/**
 * Helpers of the web tier for the view whose request is being handled: its controller and view
 * data, its components, the client scripts (dialogs, frames, focus) and messages.
 */
public class WebUtil {

    /* ----------------------------------------- the view ----------------------------------------- */

    /**
     * The controller of the view being handled: the one dispatching an event on this thread, else
     * the view's "controller".
     */
    public static ViewController getViewController() {
        ViewController current = ViewController.getCurrent();
        if (current != null) {
            return current;
        }
        FacesContext context = FacesContext.getCurrentInstance();
        if (context != null && context.getViewRoot() != null) {
            return (ViewController) context.getViewRoot().getViewMap().get(ViewController.VIEW_CONTROLLER);
        }
        return null;
    }

    /**
     * The view data of the view being handled; for a namecard, the record named by the request
     * (lookupType, id, beId) and the menu of its screen.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewData> T getViewData() {
        ViewController controller = getViewController();
        if (controller != null && controller.getVariable(ViewController.VIEW_DATA_VARIABLE) != null) {
            return (T) controller.getVariable(ViewController.VIEW_DATA_VARIABLE);
        }
        Map<String, String> params = FacesUtil.getRequestParamMap();
        if (params.get("lookupType") == null) {
            return null;
        }
        NamecardData data = new NamecardData();
        data.setLookupType(params.get("lookupType"));
        data.setId(parseLong(params.get("id")));
        data.setBeId(parseLong(params.get("beId")));
        // the record's screen: the first menu of its lookup's module (the address's menuCode names the page's own, for its access)
        StSearchInfo search = CawGlobal.getSearchInfo(data.getLookupType());
        List<String> menus = CawGlobal.getUdfMenu().getMenus(search == null ? null : search.getAccessModule());
        data.setMenuCode(menus.isEmpty() ? params.get("menuCode") : menus.get(0));
        return (T) data;
    }

    private static long parseLong(String text) {
        try {
            return text == null || text.isEmpty() ? 0 : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static UserDto getCurrentUserInfo() {
        return CawContext.getUser();
    }

    /**
     * The current user's rights on the menu for the business entity; no rights without a user. They are read once a
     * request (a grid asks them of each cell, as the generation screens' field rights).
     */
    public static FrameRight getFrameRight(String menuCode, long beId) {
        UserDto user = getCurrentUserInfo();
        if (user == null || user.getUid() == null) {
            return UserRightInfo.noRight;
        }
        FacesContext context = FacesContext.getCurrentInstance();
        UserRightInfo rights = context == null ? UserLib.getRight(user.getUid()) : (UserRightInfo) context.getAttributes()
                .computeIfAbsent(UserRightInfo.class.getName() + user.getUid(), k -> UserLib.getRight(user.getUid()));
        return rights == null ? UserRightInfo.noRight : rights.getFrameRight(menuCode, beId);
    }

    public static UserConfig getUserConfig() {
        return new UserConfig(getCurrentUserInfo());
    }

    /** Whether the program runs in debug mode (setting "caw.ap.debug"). */
    public static boolean isDebug() {
        return Boolean.parseBoolean(CawConfig.getConfig("caw.ap.debug"));
    }

    /* --------------------------------------- components --------------------------------------- */

    /**
     * The component of this id in the view being handled, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends UIComponent> T findComponent(String id) {
        FacesContext context = FacesContext.getCurrentInstance();
        if (id == null || context == null || context.getViewRoot() == null) {
            return null;
        }
        return (T) find(context.getViewRoot(), id);
    }

    private static UIComponent find(UIComponent parent, String id) {
        if (id.equals(parent.getId())) {
            return parent;
        }
        java.util.Iterator<UIComponent> kids = parent.getFacetsAndChildren();
        while (kids.hasNext()) {
            UIComponent found = find(kids.next(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The client id of the component of this id, or the id itself when there is none. */
    public static String getFacesId(String id) {
        UIComponent component = findComponent(id);
        return component == null ? id : component.getClientId();
    }

    public static void update(String... ids) {
        for (String id : ids) {
            if (id != null) {
                FacesAssistant.getCurrentInstance().update(getFacesId(id));
            }
        }
    }

    /**
     * Updates by a search expression relative to a component: "@form" is the component's form,
     * "@this" the component, "@parent" its parent; another id is looked up in the view.
     */
    public static void update(String expression, UIComponent component) {
        UIComponent target = null;
        if ("@this".equals(expression)) {
            target = component;
        } else if ("@parent".equals(expression)) {
            target = component.getParent();
        } else if ("@form".equals(expression)) {
            for (target = component.getParent(); target != null && !(target instanceof UIForm);
                    target = target.getParent()) {
            }
        } else {
            update(expression);
            return;
        }
        if (target != null) {
            update(target);
        }
    }

    public static void update(UIComponent component) {
        FacesAssistant.getCurrentInstance().update(component.getClientId());
    }

    public static void setDisabled(boolean disabled, String... ids) {
        setAttribute("disabled", disabled, ids);
    }

    public static void setReadonly(boolean readonly, String... ids) {
        setAttribute("readonly", readonly, ids);
    }

    public static void setVisible(boolean visible, String... ids) {
        setAttribute("visible", visible, ids);
    }

    /**
     * Shows or hides the components; their parents are rendered again, since a hidden component
     * leaves nothing to update.
     */
    public static void setRendered(boolean rendered, String... ids) {
        for (String id : ids) {
            UIComponent component = findComponent(id);
            if (component != null) {
                component.setRendered(rendered);
                update(component.getParent() == null ? component : component.getParent());
            }
        }
    }

    private static void setAttribute(String name, boolean value, String... ids) {
        for (String id : ids) {
            UIComponent component = findComponent(id);
            if (component != null) {
                component.getAttributes().put(name, value);
                update(component);
            }
        }
    }

    public static void focusComponent(String id) {
        FacesAssistant.getCurrentInstance().execute("if(window.myFrame){myFrame.focus('" + encodeJsText(getFacesId(id)) + "');}");
    }

    /* ------------------------------------- frames, dialogs ------------------------------------- */

    public static void openFrame(String menuCode) {
        openFrame(menuCode, new LinkedHashMap<>());
    }

    public static void openFrame(String menuCode, Map<String, Object> params) {
        FacesAssistant.getCurrentInstance().execute("top.myApp.openFrame('" + encodeJsText(menuCode) + "',"
                + JSONObject.toJSONString(params) + ");");
    }

    /**
     * The location hash that opens the menu's frame with these parameters: "menuCode?a=1&b=2".
     */
    public static Object getFrameHash(String menuCode, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return menuCode;
        }
        return menuCode + "?" + params.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("&"));
    }

    /**
     * Opens the dialog for the view being handled; it answers that view when it is closed.
     */
    public static void showDialog(CawDialog dialog) {
        dialog.open(getViewController());
        JSONObject json = new JSONObject();
        json.put("id", dialog.getKey());
        json.put("name", dialog.getDialogName());
        json.put("url", dialog.getRequestUrl());
        json.put("options", dialog.getOptions());
        json.put("target", dialog.getTarget() == null ? null : dialog.getTarget().toString());
        json.put("withResponse", dialog.isWithResponse());
        FacesAssistant.getCurrentInstance().execute("top.myApp.openDialog(" + json.toJSONString() + ");");
    }

    public static void askif(String dialogName, String message, String title) {
        askif(dialogName, null, message, title, null);
    }

    public static void askif(String dialogName, Object target, String message, String title) {
        askif(dialogName, target, message, title, null);
    }

    /**
     * Asks a yes-or-no question; the answer reaches the callback, or without one the view's
     * dialogCallback, as a dialog of this name.
     */
    public static void askif(String dialogName, Object target, String message, String title, DialogCallback callback) {
        CawDialog dialog = CawDialog.createAskif(dialogName,
                target instanceof CawDialog.DialogTarget ? (CawDialog.DialogTarget) target : null, message, title);
        dialog.setCallback(callback);
        showDialog(dialog);
    }

    /* ------------------------------------------ messages ------------------------------------------ */

    public static void showMessage(String message) {
        MessageUtil.postMessage(message);
    }

    public static void showMessage(String message, String detail) {
        WebMessage webMessage = new WebMessage(WebMessage.MessageType.INFO, message);
        webMessage.setDetail(detail);
        MessageUtil.postMessage(webMessage);
    }

    /**
     * Shows the outcome of a call of the program's REST root: the success message when it
     * answered OK, else its error messages, or the failure message when it gave none; an OK
     * answer without a success message (the caller found the fault in it) shows the failure message.
     */
    public static void showMessageInfo(HttpResponse response, String successMess, String failMess) {
        if (WsFactory.isResponseOK(response) && successMess != null) {
            MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess(successMess));
        } else {
            showMessageInfo(false, WsFactory.isResponseOK(response) ? null : WsFactory.getErrorInfo(response, WsFactory.getErrorId(response)), successMess, failMess);
        }
    }

    public static void showMessageInfo(boolean success, List<CheckMsg> msgs, String successMess, String failMess) {
        if (success) {
            MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess(successMess));
        } else if (msgs == null || msgs.isEmpty()) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess(failMess));
        } else {
            for (CheckMsg msg : msgs) {
                MessageUtil.postMessage(MessageUtil.createMessage(msg));
            }
        }
    }

    /** The messages of the codes, joined by spaces and encoded for HTML. */
    public static String encodeMess(String... codes) {
        StringBuilder text = new StringBuilder();
        for (String code : codes) {
            if (code == null || code.isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(CawGlobal.getMess(code));
        }
        return encodeHtmlText(text.toString());
    }

    public static String encodeHtmlText(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder encoded = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': encoded.append("&lt;"); break;
                case '>': encoded.append("&gt;"); break;
                case '&': encoded.append("&amp;"); break;
                case '"': encoded.append("&quot;"); break;
                case '\'': encoded.append("&#39;"); break;
                default: encoded.append(c);
            }
        }
        return encoded.toString();
    }

    /** The text as the body of a JavaScript string literal. */
    public static String encodeJsText(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder encoded = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\': encoded.append("\\\\"); break;
                case '\'': encoded.append("\\'"); break;
                case '"': encoded.append("\\\""); break;
                case '\n': encoded.append("\\n"); break;
                case '\r': encoded.append("\\r"); break;
                case '<': encoded.append("\\x3C"); break;
                default: encoded.append(c);
            }
        }
        return encoded.toString();
    }

    /* ----------------------------------- data dictionary, search ----------------------------------- */

    /** Whether the table's column keeps a text per language. */
    public static boolean isUseI18n(String tableName, String columnName) {
        return MessLib.isUseI18n(tableName, columnName);
    }

    /** The languages the program offers, by language code. */
    public static Map<String, MyMessLang> getMessLang() {
        Map<String, MyMessLang> langs = new LinkedHashMap<>();
        if (MessLib.getMessInfo() != null && MessLib.getMessInfo().getLangs() != null) {
            langs.putAll(MessLib.getMessInfo().getLangs());
        }
        return langs;
    }

    public static CawPattern getPattern(String tableName, String columnName) {
        return getPattern(tableName, columnName, null);
    }

    /**
     * The pattern of the table's column in the data dictionary, or of the default pattern code
     * when the column names none.
     */
    public static CawPattern getPattern(String tableName, String columnName, String defPattern) {
        DdTable table = CawGlobal.getDDTable(tableName);
        DdColumn column = table == null || table.getColumn() == null ? null : table.getColumn().get(columnName);
        String code = column == null || column.getDefPattern() == null || column.getDefPattern().isEmpty() ? defPattern
                : column.getDefPattern();
        return code == null || code.isEmpty() ? null : CawGlobal.getPattern(code);
    }

    /** The pattern of a field of a search (lookup type). */
    public static CawPattern getSearchFieldPattern(String stSearch, String fieldName) {
        SearchFormatSrc src = StLookupLib.getFormatSrc(stSearch);
        if (src == null || src.getCondFields() == null) {
            return null;
        }
        for (SearchField field : src.getCondFields()) {
            if (fieldName.equals(field.getKey())) {
                return field.getPattern() == null ? null : CawGlobal.getPattern(field.getPattern());
            }
        }
        return null;
    }

    /**
     * A value of a search result by its format's column name: the search answers a column of its
     * own table under the column's name ("st.col" as "col").
     */
    public static Object getSearchDataVal(SqlTable data, String fieldName, int rowIndex) {
        return data.getValue(rowIndex, data.isFieldExist(fieldName) ? fieldName
                : fieldName.substring(fieldName.lastIndexOf('.') + 1));
    }

    /**
     * A value of a search result as text: an option's label, a date in the program's date
     * format, other values as they are; encoded for HTML when asked.
     */
    public static Object getSearchDataFormatVal(SqlTable data, String fieldName, int rowIndex,
            Map<String, CawPattern> patterns, boolean encodeHtml, boolean labelOptions) {
        Object value = getSearchDataVal(data, fieldName, rowIndex);
        CawPattern pattern = patterns == null ? null : patterns.get(fieldName);
        String text;
        if (value == null) {
            text = "";
        } else if (labelOptions && (Object) pattern instanceof OptionsPattern) {
            text = value.toString();
            for (OptionItem item : ((OptionsPattern) (Object) pattern).getItems()) {
                if (text.equals(item.getValue())) {
                    text = CawGlobal.getMess(item.getLabel());
                    break;
                }
            }
        } else if (value instanceof Date) {
            text = DateFormatLib.date2Str((Date) value, CawGlobal.getGlobalOption().getDateFormat());
        } else {
            text = value.toString();
        }
        return encodeHtml ? encodeHtmlText(text) : text;
    }
}
