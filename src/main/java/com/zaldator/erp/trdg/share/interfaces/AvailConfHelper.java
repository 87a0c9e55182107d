/*
 * Offers a hook that may extend a StringBuilder for a footer row and an avail row; by default it
 * returns the same builder unchanged.
 */
package com.zaldator.erp.trdg.share.interfaces;

import com.zaldator.core.share.data.SqlTable;

public interface AvailConfHelper {

    default StringBuilder updateCompleted(StringBuilder updateSb, SqlTable footerTable, int row, SqlTable availTable,
                                          int itemRow) {
        return updateSb;
    }
}
