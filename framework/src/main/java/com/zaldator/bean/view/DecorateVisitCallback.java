package com.zaldator.bean.view;

/**
 * Receives what each decorator returned in ViewController.visitDecorator; returning false stops
 * the visit.
 */
public interface DecorateVisitCallback<T> {

    boolean visited(T decorator, Object returnObject);
}
