/*
 * CheckerLib reads these attributes by reflection while running, which the RUNTIME retention makes
 * possible.
 */
package com.zaldator.core.ejb.checker.base;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EntityCheck {

    boolean actionBreaker() default false;

    CheckRange range() default CheckRange.BEFORE;

    CheckType[] type() default {};

    int checkOrder() default 0;

    String overrideMethod() default "";
}
