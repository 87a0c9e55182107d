/*
 * Two optional hooks: a multi-row price and description query that returns null by default, and a
 * per-row copy from a source row to a target row that does nothing.
 */
package com.zaldator.erp.trdg.share.interfaces;

import com.zaldator.core.share.data.SqlTable;

public interface LoadTradeFooter {
    default SqlTable getMultiProPriceDesc(String userCode, Long beId, Long customerId, Long inchargeGroup,
                                          String tranDate, String tableName, String masterTableName, SqlTable proTable,
                                          String[] src_tran_info, String uom, SqlTable tar_pro_assoc) {
        return null;
    }

    default void assign_footer_updesc(SqlTable sourceTable, int row, SqlTable targetTable, int targetRow) {
    }
}
