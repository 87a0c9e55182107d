/*
 * Row handler for the SG GST tax report query. When a row has a tranType field, it writes the
 * display message of that module into moduleMess. It accepts every row.
 */
package com.zaldator.erp.sggst.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;

public class SgGstTaxRepQueryHandler extends QueryRowHandler {

    protected void init() {
    }

    /**
     * Always returns true, so no rows are filtered out; rows whose tranType names no known module
     * are left unchanged.
     */
    protected boolean pass(SqlTable rowData) {
        if(rowData.isFieldExist("tranType")){
            Module module = CawGlobal.getModule(rowData.getString(1, "tranType"));
            if(module != null){
            	rowData.setString(1, "moduleMess",CawGlobal.getMess(module.getMess()));
            }
        }
        return true;
    }
}
