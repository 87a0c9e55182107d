/*
 * Fills an empty ce01Module on cust rows with 'cus'. Returns the number of rows changed, or -1
 * when the database call throws.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

/**
 * Apply default for incompatible data
 */
public class CustModuleDataFix extends DataFixAdapter {

    @Override
    public int run() {

        int cnt = 0;

        try {
            final StringBuilder sb2nd = new StringBuilder();

            // id != 0 leaves row 0 untouched. Rows that already hold a module are skipped, so a
            // rerun changes nothing.
            sb2nd.append(" update cust set ce01Module = 'cus' where ce01Module = '' and id != 0;");
            sb2nd.append(" select row_count() as ctn;");

            final SqlTable chkTable = CawDs.getSqlResult(sb2nd.toString());
            if(chkTable != null && chkTable.size() > 0) {
                cnt = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        }
        catch (Exception e) {
            CawLog.error(e);
            // -1 tells a failed run apart from a run that had nothing to update, which returns 0.
            cnt = -1;
        }

        return cnt;
    }

}
