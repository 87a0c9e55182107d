/*
 * Runtime-visible annotation holding a description, a return description and parameter
 * descriptions, readable by reflection.
 */
package com.zaldator.core.share.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CawWsMethod {

    String info() default "";

    CawWsReturn output() default @CawWsReturn;

    CawWsParam[] input() default {};
}
