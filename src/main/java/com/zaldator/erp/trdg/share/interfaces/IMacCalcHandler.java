/*
 * Handlers provide an order value and a per-row footer hook. calc_invamt does nothing by default,
 * and the three field-name methods default to qty, up and uc.
 */
package com.zaldator.erp.trdg.share.interfaces;

import com.zaldator.core.share.data.SqlTable;

public interface IMacCalcHandler {
    int getOrder();

    void efe_mainfooter_up(long beId, String module, SqlTable mainFooterTable, int row);

    default void calc_invamt(long beId, String module, SqlTable mainTable, SqlTable mainFooterTable, SqlTable spdiscTable) {
    }

    default String getInChargeQtyField() {
        return "qty";
    }

    default String getFooterUpField() {
        return "up";
    }

    default String getFooterUcField() {
        return "uc";
    }
}
