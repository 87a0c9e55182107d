/*
 * Contract for supplying the field names a keyword search matches against.
 */
package com.zaldator.erp.trdg.ejb.util.erpphone;

import java.util.List;

public interface ISearchKey {
    List<String> getKeys();
}
