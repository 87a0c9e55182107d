/*
 * Runtime-visible annotation carrying a rendererType and a value, both empty by default.
 */
package com.zaldator.core.share.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SysAlert {

    String rendererType() default "";

    String value() default "";
}
