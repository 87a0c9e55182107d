/*
 * Allocation hook whose fully qualified name PrqStaticVar.Interfaces holds; implementors must
 * supply supply_demand and reorder_demand for a proId, while the three extend methods default to
 * null and need overriding only to add table fields.
 */
package com.zaldator.erp.prq.share.interfaces;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.prq.share.entity.PrqDto;

import java.io.Serializable;
import java.util.List;

public interface PrqAllocate extends Serializable {
    default List<SqlTableField> extendSTKTableStru() {
        return null;
    }

    default List<SqlTableField> extendETDTableStru() {
        return null;
    }

    default List<SqlTableField> extendETATableStru() {
        return null;
    }

    void supply_demand(long proId, SqlTable demandTable, SqlTable supplyTable, SqlTable priorityTable, SqlTable etdAdjTable);

    void reorder_demand(long proId, SqlTable demandTable, PrqDto prqDto);
}
