/*
 * Lets an implementation sort stock rows, supply lot assignments for an entity table and judge
 * whether a stock row fits a footer row.
 */
package com.zaldator.erp.trdg.share.interfaces;

import com.zaldator.core.share.data.SqlTable;

import java.util.Date;
import java.util.List;

public interface AssignLotnoHelper {
    boolean isAccept();

    SqlTable getAssignLotno(long beId, String module, SqlTable entityTable);

    void sortStock(String module, SqlTable stockTable, List<String> sortField, List<Boolean> ascList);

    boolean isStockFit(String proOrigin, SqlTable footerTable, int row, SqlTable stockTable, int orderBy);

    /**
     * By default this overload drops beId, userId and date and calls the shorter overload.
     */
    default boolean isStockFit(long beId, long userId, Date date, String proOrigin, SqlTable footerTable, int row, SqlTable stockTable, int orderBy) {
        return isStockFit(proOrigin, footerTable, row, stockTable, orderBy);
    }
}
