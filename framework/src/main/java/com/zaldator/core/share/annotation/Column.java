/*
 * Runtime-visible annotation carrying a list of strings, empty by default.
 */
package com.zaldator.core.share.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    String[] value() default {};
}
