/*
 * For each priceorigin and descorigin group that has no 'PI' row yet and whose moduleorigin row
 * has one of five module codes, adds one 'PI' row ranked just above the group's highest priority.
 * Both inserts and a row_count query go to the database as one batch. run returns the count from
 * the result's first row, or 0 when no result comes back, and logs any exception before rethrowing
 * it wrapped in a RuntimeException.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class OriginSourceDataFix extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" insert into priceorigin(hId, itemNo, ce01Module, iRev, footerKey, origin, priority)");
            // The new row's priority is the group's max plus one, so a group with priorities 1 and
            // 2 gets a 'PI' row with priority 3 and sorts after the existing origins.
            sb.append(" select b.hId, '    99', b.ce01Module, b.iRev, b.footerKey, 'PI', max(b.priority) + 1");
            sb.append(" from moduleorigin a, priceorigin b");
            sb.append(" where a.module in ('os', 'k', 'move', 'st', 'stlot')");
            sb.append(" and a.hId = b.hId and a.footerKey = b.footerKey");
            // This check makes a rerun insert nothing for groups that already got their 'PI' row.
            sb.append(" and not exists(select 1 from priceorigin c where a.hId = c.hId and a.footerKey = c.footerKey and c.origin = 'PI')");
            sb.append(" group by b.hId, b.ce01Module, b.iRev, b.footerKey;");

            sb.append(" insert into descorigin(hId, itemNo, ce01Module, iRev, footerKey, origin, priority)");
            sb.append(" select b.hId, '    99', b.ce01Module, b.iRev, b.footerKey, 'PI', max(b.priority) + 1");
            sb.append(" from moduleorigin a, descorigin b");
            sb.append(" where a.module in ('os', 'k', 'move', 'st', 'stlot')");
            sb.append(" and a.hId = b.hId and a.footerKey = b.footerKey");
            sb.append(" and not exists(select 1 from descorigin c where a.hId = c.hId and a.footerKey = c.footerKey and c.origin = 'PI')");
            sb.append(" group by b.hId, b.ce01Module, b.iRev, b.footerKey;");

            // MySQL's row_count() reports only the statement just before it, so the returned
            // number is the rows inserted into descorigin.
            sb.append(" select row_count() as ctn");

            final SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if( chkTable == null || chkTable.size() <= 0) { return count;  }
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        } catch (Exception e) {
            CawLog.error(e);
            throw new RuntimeException(e);
        }
    }
}
