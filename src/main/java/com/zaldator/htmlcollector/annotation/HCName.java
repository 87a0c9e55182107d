/*
 * Runtime-retained annotation holding one name string in value().
 */
package com.zaldator.htmlcollector.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HCName {

    String value() default "";
}
