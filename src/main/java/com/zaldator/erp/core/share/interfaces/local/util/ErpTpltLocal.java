/*
 * Renders a text template against a map of named values into a string.
 */
package com.zaldator.erp.core.share.interfaces.local.util;

import java.util.Map;

public interface ErpTpltLocal {

    String renderText(String tpltTemplate, Map<String, ?> dataMap);

}
