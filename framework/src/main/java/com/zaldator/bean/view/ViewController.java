package com.zaldator.bean.view;

import com.zaldator.web.ViewListener;

import java.io.Serializable;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

public class ViewController {

    public <T> void visitDecorator(Class<T> arg0, BiFunction<T,Object[],Object> arg1, Object[] arg2, DecorateVisitCallback<T> arg3) {
        throw new UnsupportedOperationException();
    }

    public void addViewDecorator(ViewDecorator arg0) {
        throw new UnsupportedOperationException();
    }

    public ViewListener[] getViewListener(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void notifyDecorator(Class<? extends ViewDecorator> arg0, Object arg1, Object arg2, double arg3, Serializable arg4, double arg5) {
        throw new UnsupportedOperationException();
    }

    public <T> void notifyDecorator(Class<T> arg0, BiConsumer<T,Object[]> arg1, Object... arg2) {
        throw new UnsupportedOperationException();
    }

    public Serializable getVariable(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setVariable(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public void addViewListener(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
