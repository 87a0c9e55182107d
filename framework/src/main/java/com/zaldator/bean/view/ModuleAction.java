package com.zaldator.bean.view;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One action of a module screen (create, read, save, ...): its type, the parameters it was started
 * with and the outcome the controller records on it (ActionParam.status, ActionParam.id).
 */
public class ModuleAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private ActionType actionType;
    private final Map<Object, Object> data = new HashMap<>();

    public ModuleAction(ActionType actionType, Object param) {
        this.actionType = actionType;
        // A map given as the parameter supplies the action's data; any other value is kept as
        // its single parameter.
        if (param instanceof Map) {
            data.putAll((Map<?, ?>) param);
        } else if (param != null) {
            data.put("param", param);
        }
    }

    public static ModuleAction getAction(ActionType actionType, Object param) {
        return new ModuleAction(actionType, param);
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public Object getData(Object key) {
        return data.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getDataOrDefault(Object key, T defaultValue) {
        Object value = data.get(key);
        return value == null ? defaultValue : (T) value;
    }

    public void setData(Object key, Object value) {
        data.put(key, value);
    }

    public enum ActionParam {
        iRev, id, status;
    }

    public enum ActionType {
        save, saveAs, rename, printAsExcel, printAsHtml, printAsRtf, print, create, read, refresh, delete;
    }
}
