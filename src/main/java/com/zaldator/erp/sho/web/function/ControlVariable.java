/*
 * Keyed value lookup; set does nothing unless an implementer overrides it.
 */
package com.zaldator.erp.sho.web.function;

public interface ControlVariable<T, R> {

    R get(T key);

    default void set(T key) {

    }

    void clear();

}
