/*
 * Repairs the code column of extmaint rows that share an id with a wdar or wdap temporary voucher
 * but carry a different module. It first copies extmaint into a backup table. For each mismatched
 * row it reads the code of the record with id sTranId from that module's main table. It then
 * overwrites the extmaint code when the two differ.
 */
package com.zaldator.erp.pjmac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

public class PjmAcDataFix3 extends DataFixAdapter {

    @Override
    public int run() {
        try {
            StringBuilder createSb = new StringBuilder();
            createSb.append(" create table extmaint_20200923 ");
            createSb.append(" select * from extmaint; ");
            // The backup is taken before any row is changed, so the first part of the run always
            // has the prior codes to compare against.
            CawDs.getSqlResult(createSb.toString());

            StringBuilder sb = new StringBuilder();
            sb.append("select id, ce01Module, sTranId, code from extmaint as a ");
            sb.append(" where a.id in (");
            sb.append(" select x.id from actempvoucher as x");
            sb.append(" where (x.ce01Module = 'wdar' or x.ce01Module = 'wdap')) ");
            // Rows are picked by id overlap with wdar/wdap vouchers, while the row itself names
            // some other module whose main table holds the right code.
            sb.append(" and (a.ce01Module != 'wdar' and a.ce01Module != 'wdap');");

            SqlTable result = CawDs.getSqlResult(sb.toString());
            // No matching rows means nothing to repair, which counts as success.
            if (result == null || result.size() <= 0) {
                return 0;
            }

            for (int row : result) {
                if (StringLib.isEmpty(result.getString(row, "ce01Module"))) {
                    continue;
                }
                // A module name that is blank or unknown to CawGlobal skips the row instead of
                // failing the run.
                Module module = CawGlobal.getModule(result.getString(row, "ce01Module").trim());
                if (module == null) {
                    continue;
                }

                sb = new StringBuilder();
                // The id != 0 condition means an sTranId of 0 finds no record, so that row is left
                // unchanged.
                sb.append("select id, code from " + module.getMainTable() + " where id != 0 and id = " + result.getLong(row, "sTranId") + "; ");

                SqlTable result2 = CawDs.getSqlResult(sb.toString());
                if (result2 != null && result2.size() > 0) {
                    // The first result row's code is compared. A null code in extmaint makes
                    // equals throw, which ends the run with -1 after logging.
                    if (!result.getString(row, "code").equals(result2.getString(1, "code"))) {

                        // escape quotes so the code can be used inside the SQL literal
                        String code = result2.getString(1, "code").replace("'", "''");
                        StringBuilder sb2 = new StringBuilder();
                        // A main-table code A'1 gives code = 'A''1' for the extmaint row with this
                        // row's id.
                        sb2.append(" update extmaint set code = '" + code + "' where id = " + result.getLong(row, "id") + ";");

                        CawDs.runUpdate(sb2.toString());
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
        }
        return -1;
    }
}
