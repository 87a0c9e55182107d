/*
 * Adds an SQU origin row to priceorigin and to descorigin for each moduleorigin entry of module
 * pdcoreSjob that lacks one. Both inserts copy hId, ce01Module and footerKey and set a fixed
 * itemNo, iRev 1 and priority 3. The NOT EXISTS check on hId, footerKey and origin means a rerun
 * inserts nothing new. On any exception the error is logged and 0 is returned.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class TradingFileDataFix2 extends DataFixAdapter {

    @Override
    public int run() {
        try {
            StringBuilder sb = new StringBuilder();

            sb.append(" insert into priceorigin(hId, itemNo, ce01Module, iRev, footerKey, origin, priority) ");
            sb.append(" select a.hId, '   100' as itemNo, a.ce01Module, 1 as iRev, a.footerKey, 'SQU' as origin, 3 as priority ");
            sb.append(" from moduleorigin a ");
            sb.append(" where a.module in ('pdcoreSjob') ");
            sb.append(" and not exists(select null from priceorigin x where a.hId = x.hId and a.footerKey = x.footerKey and x.origin = 'SQU'); ");
            sb.append(" insert into descorigin(hId, itemNo, ce01Module, iRev, footerKey, origin, priority) ");
            sb.append(" select a.hId, '   100' as itemNo, a.ce01Module, 1 as iRev, a.footerKey, 'SQU' as origin, 3 as priority ");
            sb.append(" from moduleorigin a ");
            sb.append(" where a.module in ('pdcoreSjob') ");
            sb.append(" and not exists(select null from descorigin x where a.hId = x.hId and a.footerKey = x.footerKey and x.origin = 'SQU'); ");

            // row_count() reports the rows changed by the statement just before it, so ctn
            // reflects only the descorigin insert.
            sb.append(" select row_count() as ctn");

            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (null != chkTable && chkTable.size() > 0) {
                return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }

        } catch (Exception e) {
            CawLog.error(e);
        }
        return 0;
    }
}
