/*
 * Single-value contract whose clear and set default to doing nothing.
 */
package com.zaldator.erp.sho.web.function;

public interface SimpleControlVariable<T> {

    T get();

    default void clear() {

    }

    default void set() {

    }

    String getKey();

}
