/*
 * Cost-calculation hooks that all default to doing nothing: the table and status getters return
 * null and calcFIFOUc returns false. An implementation therefore overrides only the steps it needs
 * to change.
 */
package com.zaldator.erp.trdg.share.interfaces;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.trdg.share.meta.costcalc.CalcUcStatus;

import java.util.Date;

public interface UpdateProCost {
    /**
     * Returns null by default, so the copyMatList argument is not passed back unless an
     * implementation does so.
     */
    default SqlTable getMatList(Long pro_id, SqlTable copyMatList) {
        return null;
    }
    default void beforeLoadData(Long beId, SqlTable VARLIST, SqlTable mat_list) {

    }
    default void afterLoadData(Long beId, SqlTable VARLIST, SqlTable mat_list, SqlTable stk_in, SqlTable stk_out, SqlTable pro_open_stk){

    }

    default CalcUcStatus getCalcUc(String pro_code, boolean is_recycle, int start_mth, SqlTable VARLIST, SqlTable stk_in, SqlTable stk_out) {
        return null;
    }

    default boolean calcFIFOUc (Long beId, SqlTable VARLIST, Long pro_id, Date tranDate, int start_mth, SqlTable stk_in, SqlTable stk_out, SqlTable pro_open_stk, SqlTable allocated, SqlTable allocated_mini, SqlTable output_times) {
        return false;
    }

    /**
     * There are two afterUpdateUc overloads, and the second also receives stk_in and stk_out. Each
     * default is separate, so overriding one does not change calls to the other.
     */
    default void afterUpdateUc(Long beId, SqlTable VARLIST, SqlTable mat_list) {

    }
    default void afterUpdateUc(Long beId, SqlTable VARLIST, SqlTable mat_list, SqlTable stk_in, SqlTable stk_out) {

    }
    default void afterSaveBalance(Long beId, SqlTable pro_table, SqlTable VARLIST) {

    }
    default void afterCloseStock(Long beId, SqlTable VARLIST) {

    }
    default void afterReverseStock(Long beId, SqlTable VARLIST) {

    }

    default void clearCostData(Long beId, SqlTable VARLIST, boolean only_un_closed, SqlTable mat_list) {

    }

}
