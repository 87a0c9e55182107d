package com.zaldator.ui.util;

import com.zaldator.ui.application.FacesAssistant;

import java.util.List;
import java.util.Map;

import javax.el.MethodExpression;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.view.facelets.FaceletContext;
import javax.servlet.http.HttpServletRequest;

public class FacesUtil {

    public static Map<String, String> getRequestParamMap(FacesContext arg0) {
        throw new UnsupportedOperationException();
    }

    public static HttpServletRequest getRequest(FacesContext arg0) {
        throw new UnsupportedOperationException();
    }

    public static Map<String,String> getRequestParamMap() {
        throw new UnsupportedOperationException();
    }

    public static boolean isEmpty(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static MethodExpression createMethodExpression(FaceletContext arg0, String arg1, Class<Void> arg2, Class[] arg3) {
        throw new UnsupportedOperationException();
    }

    public static int getInteratorIndex(UIComponent arg0) {
        throw new UnsupportedOperationException();
    }

    public static FacesAssistant getAssistant() {
        throw new UnsupportedOperationException();
    }

    public static FacesContext getContext() {
        throw new UnsupportedOperationException();
    }

    public static Object getViewState() {
        throw new UnsupportedOperationException();
    }

    public static Object createValueExpression(FaceletContext arg0, String arg1, Class<Boolean> arg2) {
        throw new UnsupportedOperationException();
    }

    public static Object getInteratorVar(UIComponent arg0) {
        throw new UnsupportedOperationException();
    }

    public static Map<String,Object> getSessionMap(FacesContext arg0) {
        throw new UnsupportedOperationException();
    }
}
