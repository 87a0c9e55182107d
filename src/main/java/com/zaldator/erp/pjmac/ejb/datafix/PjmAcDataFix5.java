/*
 * Gives wdar and wdap temporary vouchers and their account lines a sourceMappingKey of
 * sTranId-WD-date where the key is empty. System accdfrule rows for costwd and pricewd get a
 * matching key formula where none is set. Returns 0 when all four updates succeed.
 */
package com.zaldator.erp.pjmac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmAcDataFix5 extends DataFixAdapter {

    @Override
    public int run() {
        try {
            String sql = "";

            // The = '' test leaves null and filled keys untouched; sTranId 7 becomes 7-WD-
            // followed by the date part of tDate.
            sql = "update actempvoucher a  set a.sourceMappingKey = concat(a.sTranId, '-WD-', CAST(a.tDate AS DATE)) where (a.ce01Module = 'wdar' or a.ce01Module = 'wdap' ) and a.sourceMappingKey = '';";
            CawDs.runUpdate(sql);
            sql = "update actempvoucheracc a  set a.sourceMappingKey = concat(a.sTranId, '-WD-', CAST(a.tDate AS DATE)) where (a.ce01Module = 'wdar' or a.ce01Module = 'wdap' ) and a.sourceMappingKey = ''; ";
            CawDs.runUpdate(sql);
            // ifnull treats a null formula as empty, so both null and blank formulas are filled;
            // the doubled quotes store literal single quotes.
            sql = "update accdfrule  set sourceMappingKeyFormula = '@D_mainwdap_id+''-WD-''+dateToString(@D_costwd_tDate, ''yyyy-MM-dd'')' where sysUse = 1  and module = 'wdap'  and sourceTableName = 'costwd'  and ifnull(sourceMappingKeyFormula, '') = '';";
            CawDs.runUpdate(sql);
            sql = "update accdfrule  set sourceMappingKeyFormula = '@D_mainwdar_id+''-WD-''+dateToString(@D_pricewd_tDate, ''yyyy-MM-dd'')' where sysUse = 1  and module = 'wdar'  and sourceTableName = 'pricewd'  and ifnull(sourceMappingKeyFormula, '') = '';";
            CawDs.runUpdate(sql);
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
        }
        return -1;
    }
}
