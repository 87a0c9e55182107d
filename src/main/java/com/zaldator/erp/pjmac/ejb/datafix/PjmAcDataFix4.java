/*
 * Copies every wdar/wdap temporary voucher with a nonzero id into a backup table, unless that
 * table already exists. It then resets sumJLId to 0 on the same rows. Both statements go to the
 * database in one runUpdate call.
 */
package com.zaldator.erp.pjmac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmAcDataFix4 extends DataFixAdapter {

    @Override
    public int run() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" create table if not exists actempvoucher_20200924 ");
            sb.append(" as ");
            sb.append(" select * from actempvoucher where (ce01Module = 'wdar' or ce01Module = 'wdap' ) and id != 0;");

            // The first statement already ends with ';', so appending needs no separator.
            sb.append("update actempvoucher a set a.sumJLId = 0 where (a.ce01Module = 'wdar' or a.ce01Module = 'wdap' ) and a.id != 0;");

            CawDs.runUpdate(sb.toString());

            return 0;
        } catch (Exception e) {
            CawLog.error(e);
        }
        return -1;
    }
}
