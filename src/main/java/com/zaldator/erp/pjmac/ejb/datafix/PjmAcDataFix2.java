/*
 * Fills blank source mapping keys for wdar and wdap data. Temporary vouchers and their account
 * lines get keys built from sTranId and tDate, and system rules for costwd and pricewd get key
 * formulas of the same shape. The first failure is logged, skips the later updates and returns -1.
 */
package com.zaldator.erp.pjmac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmAcDataFix2 extends DataFixAdapter {

    @Override
    public int run() {
        try {
            String sql = "";

            // Only rows whose key equals '' change, so a rerun leaves filled keys alone; sTranId
            // 15 yields 15-WD- followed by the date part of tDate.
            sql = "update actempvoucher a  set a.sourceMappingKey = concat(a.sTranId, '-WD-', CAST(a.tDate AS DATE)) where (a.ce01Module = 'wdar' or a.ce01Module = 'wdap' ) and a.sourceMappingKey = '';";
            CawDs.runUpdate(sql);
            sql = "update actempvoucheracc a  set a.sourceMappingKey = concat(a.sTranId, '-WD-', CAST(a.tDate AS DATE)) where (a.ce01Module = 'wdar' or a.ce01Module = 'wdap' ) and a.sourceMappingKey = ''; ";
            CawDs.runUpdate(sql);
            // Doubled quotes store single quotes, so the saved formula reads
            // @D_mainwdap_id+'-WD-'+dateToString(...), matching the voucher keys above.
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
