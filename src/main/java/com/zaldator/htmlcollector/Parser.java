/*
 * Declares a source identified by a key that supplies named values.
 */
package com.zaldator.htmlcollector;

import java.util.Map;

public interface Parser {
  String getKey();
  Map<String, ?> getData();
}
