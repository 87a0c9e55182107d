/*
 * Contract for turning raw text, together with its bean class and jsoup element, into a typed
 * value.
 */
package com.zaldator.htmlcollector.convert;

import com.zaldator.erp.sho.share.Parsable;

import org.jsoup.nodes.Element;

public interface Convert<T> {
    T convert(Class<? extends Parsable> beanClass, String text, Element element);
}
