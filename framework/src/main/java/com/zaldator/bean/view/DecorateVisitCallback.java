package com.zaldator.bean.view;

public interface DecorateVisitCallback<T> {

    boolean visited(T arg0, Object arg1);
}
