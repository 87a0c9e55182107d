/*
 * Runtime-retained annotation holding a component's name, renderer type and value, each empty by
 * default.
 */
package com.zaldator.ui.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import java.io.Serializable;

@Retention(RetentionPolicy.RUNTIME)
public @interface CawFacesComponent {

    String name() default "";

    String rendererType() default "";

    String value() default "";
}
