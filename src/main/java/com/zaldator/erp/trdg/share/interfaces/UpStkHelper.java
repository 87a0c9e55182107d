/*
 * One optional hook that returns extra SQL strings for a module; the default returns null, not an
 * empty list.
 */
package com.zaldator.erp.trdg.share.interfaces;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;

import java.util.List;

public interface UpStkHelper {
    default List<String> getSqlAfterGenAllStock(String module, SqlEntity sqlEntity, SqlTable stkConfig) {
        return null;
    }
}
