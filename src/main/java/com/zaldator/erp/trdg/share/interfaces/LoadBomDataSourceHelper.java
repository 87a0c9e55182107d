/*
 * Has a single method that receives an entity, a row, a bomType, a proCode and a table list, and
 * returns a table list.
 */
package com.zaldator.erp.trdg.share.interfaces;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;

import java.util.List;

public interface LoadBomDataSourceHelper {
    List<SqlTable> updateBomDataSourceData(SqlEntity extEntity, int row, int bomType, List<SqlTable> tables, String proCode);
}
