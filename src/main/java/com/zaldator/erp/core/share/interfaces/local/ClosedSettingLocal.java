/*
 * Loads and updates closed settings for a user, entity and module, each returning a list of
 * SqlTables.
 */
package com.zaldator.erp.core.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface ClosedSettingLocal {

    List<SqlTable> loadData(long uId, long beId, String module, String footerIds);

    List<SqlTable> updateData(long uId, long beId, String module, int isClosing, String date);

    /**
     * This default ignores cutoffDate and returns null, so implementations that do not override it
     * hand callers null instead of data.
     */
    default List<SqlTable> loadData(long uId , long beId, String module, String footerIds, String cutoffDate) {
        return null;
    }
}
