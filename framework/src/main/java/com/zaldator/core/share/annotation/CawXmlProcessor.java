/*
 * Marks a ConfigProcessor class; ConfigUtil.runProcessors passes path to readDocuments, and a
 * leading "/" is stripped there.
 */
package com.zaldator.core.share.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CawXmlProcessor {

    String xsdPath() default "";

    String path() default "";

    String namespace() default "";
}
