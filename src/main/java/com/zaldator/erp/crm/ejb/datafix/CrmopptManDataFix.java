/*
 * Repoints opportunity contact references from prospectt rows to the matching cust rows. This runs
 * only if the prospectt table exists in the current schema, and it returns the affected row count
 * or -1 on error.
 */
package com.zaldator.erp.crm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.CawDsInfo;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class CrmopptManDataFix extends DataFixAdapter {

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();

            String sql = "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = '" + CawDsInfo.dbName
                    + "' AND TABLE_NAME = 'prospectt';";
            SqlTable data = CawDs.getSqlResult(sql);

            // When the table is missing, the batch holds only the row_count() select.
            if (data != null && data.size() != 0) {
                sb.append(" update crmoppt o join prospectt p");
                sb.append(" on o.manId = p.id");
                sb.append(" join cust c on (");
                // A cust row matches when it is a prospect-module row with the same man, hId and
                // itemNo. Only opportunities whose header has a non-zero prospectId are changed.
                sb.append("c.man = p.man and c.hId = p.hId and c.itemNo = p.itemNo");
                sb.append(" and c.ce01Module='prospect')");

                sb.append(" set o.manId = c.id");
                sb.append(" where o.manId != 0 and o.hId in (select id from maincrmopp where prospectId != 0);");
            }
            sb.append(" select row_count() as ctn;");

            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (chkTable != null && chkTable.size() > 0) {
                return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        } catch (Exception e) {
            CawLog.error(e);
            count = -1;
        }
        return count;
    }

}
