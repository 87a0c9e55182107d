/*
 * Declares two lookup services: one returns an SqlTable for a module and table name with a list of
 * field names, and the other returns a list of strings for a table name, an id array and a key.
 */
package com.zaldator.erp.sho.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

/**
 * <p>Title: SearchUtil</p>
 * <p>Description: search support services</p>
 */
public interface SearchUtil {
    SqlTable searchTableWithFields(String module, String tableName, List<String> filterFields);

    List<String> occupiedKeys(String tableName, String[] ids, String key);
}
