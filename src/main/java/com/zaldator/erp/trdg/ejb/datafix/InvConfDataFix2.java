/*
 * Sets the siso module's stock configuration to cost type stockOut with exception unit cost option
 * pi. Errors are logged, and 0 is always returned.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class InvConfDataFix2 extends DataFixAdapter {
    
    @Override
    public int run()
    {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            // Only module is matched, so every siso row gets the same values.
            sb.append(" update stockconf set costType = 'stockOut', exceptionUcOption='pi' where module = 'siso';");
            sb.append(" select row_count() as ctn");
             CawDs.runUpdate(sb.toString());

        } catch (Exception e) {
            CawLog.error(e);
        } 
        return count;
    }
}
