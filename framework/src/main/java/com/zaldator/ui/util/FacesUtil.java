package com.zaldator.ui.util;

import com.zaldator.ui.application.FacesAssistant;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.el.MethodExpression;
import javax.el.ValueExpression;
import javax.faces.component.UIComponent;
import javax.faces.component.UIData;
import javax.faces.context.FacesContext;
import javax.faces.view.facelets.FaceletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Access to the JSF request that is being handled. Outside a request (a background thread) the
 * request parameters are empty and the session map is one map for the whole process.
 */
public class FacesUtil {

    private static final Map<String, Object> OFF_REQUEST_SESSION = new ConcurrentHashMap<>();

    public static FacesContext getContext() {
        return FacesContext.getCurrentInstance();
    }

    public static FacesAssistant getAssistant() {
        return FacesAssistant.getCurrentInstance();
    }

    public static Map<String, String> getRequestParamMap() {
        return getRequestParamMap(getContext());
    }

    public static Map<String, String> getRequestParamMap(FacesContext context) {
        if (context == null) {
            return Collections.emptyMap();
        }
        return context.getExternalContext().getRequestParameterMap();
    }

    public static HttpServletRequest getRequest(FacesContext context) {
        return context == null ? null : (HttpServletRequest) context.getExternalContext().getRequest();
    }

    public static Map<String, Object> getSessionMap() {
        return getSessionMap(getContext());
    }

    public static Map<String, Object> getSessionMap(FacesContext context) {
        if (context == null) {
            return OFF_REQUEST_SESSION;
        }
        return context.getExternalContext().getSessionMap();
    }

    /**
     * The view state of the view being handled, which a dialog posts back to reach it.
     */
    public static Object getViewState() {
        FacesContext context = getContext();
        if (context == null) {
            return null;
        }
        return context.getApplication().getStateManager().getViewState(context);
    }

    /** Null, an empty string, an empty collection or an empty map. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }

    public static MethodExpression createMethodExpression(FaceletContext context, String expression,
            Class<Void> returnType, Class[] paramTypes) {
        return context.getExpressionFactory().createMethodExpression(context, expression, returnType, paramTypes);
    }

    public static ValueExpression createValueExpression(FaceletContext context, String expression, Class<Boolean> type) {
        return context.getExpressionFactory().createValueExpression(context, expression, type);
    }

    /**
     * The iterating component (a table or a repeat) that the component stands in, or null.
     */
    private static UIComponent getIterator(UIComponent component) {
        for (UIComponent parent = component == null ? null : component.getParent(); parent != null;
                parent = parent.getParent()) {
            if (parent instanceof UIData || parent.getAttributes().get("var") != null) {
                return parent;
            }
        }
        return null;
    }

    /**
     * The item of the iteration row that the component stands in (the iterator's "var"), or
     * null.
     */
    public static Object getInteratorVar(UIComponent component) {
        UIComponent iterator = getIterator(component);
        FacesContext context = getContext();
        if (iterator == null || context == null) {
            return null;
        }
        if (iterator instanceof UIData) {
            return ((UIData) iterator).getRowData();
        }
        String var = iterator.getAttributes().get("var").toString();
        return context.getApplication().evaluateExpressionGet(context, "#{" + var + "}", Object.class);
    }

    /**
     * The index of the iteration row that the component stands in, or -1.
     */
    public static int getInteratorIndex(UIComponent component) {
        UIComponent iterator = getIterator(component);
        FacesContext context = getContext();
        if (iterator == null || context == null) {
            return -1;
        }
        if (iterator instanceof UIData) {
            return ((UIData) iterator).getRowIndex();
        }
        Object status = iterator.getAttributes().get("varStatus");
        if (status == null) {
            return -1;
        }
        Integer index = context.getApplication().evaluateExpressionGet(context, "#{" + status + ".index}",
                Integer.class);
        return index == null ? -1 : index;
    }
}
