/*
 * Runtime-retained annotation holding a column's order and alias, which reflection can read while
 * the program runs.
 */
package com.zaldator.htmlcollector.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HCColumnInfo {

    int order() default 0;

    String alias() default "";
}
