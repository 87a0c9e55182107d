/*
 * Runtime-retained annotation holding three CSS selector strings: one for a table body, one for a
 * table head, and value().
 */
package com.zaldator.htmlcollector.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HCCssSelector {

    String table_body() default "";

    String table_head() default "";

    String value() default "";
}
