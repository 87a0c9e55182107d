/*
 * Derives valuation figures for one stock row from its physical quantity phy. It computes a
 * converted unit cost and amount when a currency and rate are set, then the replacement amount,
 * then the variance from the standard amount in value and in percent.
 */
package com.zaldator.erp.trdg.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.query.QueryRowHandler;

public class LocationStockValQueryHandler extends QueryRowHandler{

    @Override
    protected void init() {

    }

    @Override
    public boolean pass(SqlTable rowData) {
        double phy = rowData.getDouble(1, "phy");
        // Both curId and rate must be non-zero, which also keeps the division below off zero.
        // Otherwise uc_in and amt_in keep their queried values.
        if(rowData.getValueNum(1, "curId") != 0 && rowData.getValueNum(1, "rate") != 0){
            // A non-positive phy gives a unit cost of zero. For example, weightUp 50 and rate 5
            // give uc_in 10, and with phy 3 that gives amt_in 30.
            double uc_in = phy <= 0 ? 0 : rowData.getDouble(1, "weightUp") / rowData.getDouble(1, "rate");
            rowData.setDouble(1, "uc_in", uc_in);
            rowData.setDouble(1, "amt_in", MathLib.round(phy <= 0 ? 0 : phy * uc_in ,2));
        }
        rowData.setDouble(1, "amt_rep", rowData.getDouble(1, "avgUc_rep") * phy);
        double stdAmt = rowData.getDouble(1, "stdAmt");
        rowData.setDouble(1, "stdcVar", MathLib.round(stdAmt - rowData.getDouble(1, "amt_rep"), 2));
        // stdcVar must be written on the line above, because this line reads it back. For example,
        // stdAmt 200 and amt_rep 150 give stdcVar 50 and stdcVarPer 25.
        rowData.setDouble(1, "stdcVarPer", MathLib.round(100 * (stdAmt <= 0 ? 0 : rowData.getDouble(1, "stdcVar") / stdAmt),2));
        return true;
    }

}
