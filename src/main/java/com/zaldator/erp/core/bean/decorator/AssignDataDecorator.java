/*
 * View decorator with two optional hooks, both empty by default. a_clearFooterData receives a
 * table name, its footer table and a row index.
 */
package com.zaldator.erp.core.bean.decorator;

import com.zaldator.bean.view.ViewDecorator;
import com.zaldator.core.share.data.SqlTable;

public interface AssignDataDecorator extends ViewDecorator {

    default void afterAssignCur() {
    }

    default void a_clearFooterData(String tableName, SqlTable footer, int rowIndex) {
    }
}
