/*
 * Identity converter: it returns the raw text unchanged and ignores the bean class and the
 * element.
 */
package com.zaldator.htmlcollector.convert;

import com.zaldator.erp.sho.share.Parsable;

import org.jsoup.nodes.Element;

public class DefaultConvert implements Convert<String> {

    @Override
    public String convert(Class<? extends Parsable> t, String rawData, Element e) {
        return rawData;
    }

}
