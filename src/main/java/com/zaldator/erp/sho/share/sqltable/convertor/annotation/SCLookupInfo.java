/*
 * Runtime-retained lookup settings of a column, which LookupTypeDto holds while the rows' codes
 * are gathered.
 */
package com.zaldator.erp.sho.share.sqltable.convertor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SCLookupInfo {

    String field() default "";

    int prior() default 0;

    String searchType() default "";

    String module() default "";
}
