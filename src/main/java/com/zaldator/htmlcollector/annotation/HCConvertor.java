/*
 * Runtime-retained annotation describing a value conversion through a value type, a date format
 * and a class, each with its own default.
 */
package com.zaldator.htmlcollector.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HCConvertor {

    HCConvertor.ValueType type() default ValueType.VALUE;

    String dateFormat() default "";

    Class<?> value() default void.class;

    /**
     * ValueType has a single constant, so type() can only ever be VALUE.
     */
    public enum ValueType {
        VALUE;
    }
}
