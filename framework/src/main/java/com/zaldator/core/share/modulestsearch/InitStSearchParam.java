package com.zaldator.core.share.modulestsearch;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface InitStSearchParam {

    String moduleName() default "";

    String stSearch() default "";
}
