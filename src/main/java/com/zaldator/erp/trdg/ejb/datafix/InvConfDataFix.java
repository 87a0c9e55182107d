/*
 * Sets the unit cost formula in stockconf for the pi, pret and an modules, each pointing at the
 * invup field of its detail table. The three updates run in one batch.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class InvConfDataFix extends DataFixAdapter {
    
    @Override
    public int run()
    {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            // Each formula names a detail table field: apt for pi, prett for pret, ant for an.
            sb.append(" update stockconf set ucFormula = '@D_apt_invup' where module = 'pi';");
            sb.append(" update stockconf set ucFormula = '@D_prett_invup' where module = 'pret';");
            sb.append(" update stockconf set ucFormula = '@D_ant_invup' where module = 'an';");
            sb.append(" select row_count() as ctn");
             CawDs.runUpdate(sb.toString());

        } catch (Exception e) {
            CawLog.error(e);
        } 
        // The update count is not read, so 0 is returned after both success and a logged failure.
        return count;
    }
}
