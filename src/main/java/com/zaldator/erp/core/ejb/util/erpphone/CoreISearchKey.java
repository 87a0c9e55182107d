/*
 * Supplies the list of field keys that a search uses.
 */
package com.zaldator.erp.core.ejb.util.erpphone;

import java.util.List;

public interface CoreISearchKey {

  List<String> getKeys();
}
