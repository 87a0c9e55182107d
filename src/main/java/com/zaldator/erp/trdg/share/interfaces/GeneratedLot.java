/*
 * Pairs an origin acceptance check with a method that builds a string from table row data.
 */
package com.zaldator.erp.trdg.share.interfaces;

import com.zaldator.core.share.data.SqlTable;

public interface GeneratedLot {
    public boolean originAccept(String proOrigin);

    public String generate(String module, Long id, int row, SqlTable mainTable, String[] fields, String prefix, String seed);
}
