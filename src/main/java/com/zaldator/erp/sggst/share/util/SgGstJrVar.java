/*
 * Extends the trade report variables with the company's VAT registration number, captured when the
 * company data is initialised.
 */
package com.zaldator.erp.sggst.share.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.util.ireport.CawJrVar;
import com.zaldator.erp.trdg.share.util.TradeJrVar;

public class SgGstJrVar extends TradeJrVar {
    private String vatRegNo = "";

    public SgGstJrVar(CawJrVar jrVar) {
        super(jrVar);
    }

    @Override
    public void initCompany(SqlTable beTable) {
        super.initCompany(beTable);
        // Read from the first row after the parent has processed the same table; until initCompany
        // runs, getVatRegNo returns the empty string.
        vatRegNo = beTable.getString(1, "vatRegNo");
    }

    public String getVatRegNo() {
        return vatRegNo;
    }
}
