/*
 * Defines optional hooks over jsoup-parsed HTML rows and cells; each default accepts everything,
 * returns an empty key, or does nothing.
 */
package com.zaldator.htmlcollector.dto;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public interface Parsable {

	default String getKey() {
		return "";
	}

	default boolean vaild_row(int raw_row_num, Elements e) {
		return true;
	}

	default boolean vaild_cell(Element e) {
		return true;
	}
	
	default void setDefaultValues() {
		return;
	}
	
}
