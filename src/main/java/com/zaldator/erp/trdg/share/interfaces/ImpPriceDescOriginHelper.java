/*
 * Optional hooks, each a no-op by default, for after table fields change, after source fields
 * reach a footer row, and when footer field names are gathered.
 */
package com.zaldator.erp.trdg.share.interfaces;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;

import java.util.List;

public interface ImpPriceDescOriginHelper {

    default void afterChangeTableFields(long beId, String userCode, SqlEntity mainEntity, String tableName,
                                        SqlTable priceTable, int row, List<String> updateFields,
                                        SqlTable fieldSetting) {
    }

    default void afterAssignSourceFields(long beId, String userCode, SqlTable mainTable, String footerTableName,
                                         SqlTable   footerTable, int row, SqlTable sourceTable, int sourceRow,
                                         String tableName) {
    }

    /**
     * An implementation can contribute only by changing the given list, because the method returns
     * nothing.
     */
    default void loadMoreFooterFields(List<String> fieldList) {
    }

}
