/*
 * Normalizes multi-flow data in the Before_Db_StruFix range when the coremultiflow table exists.
 * Entity-owned flow codes are made distinct and moved to beId 0. Links in coremultiflowbe to flow
 * types that belong to another entity or do not exist are cleared. A failing batch is rethrown
 * rather than logged, and run returns 0 whenever it completes.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.CawLib;

public class MultiFlowDataFix2  extends DataFixAdapter {
    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.Before_Db_StruFix;
    }
    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append("select 1 from information_schema.TABLES where TABLE_SCHEMA= '" + CawLib.getConfig("caw.database.dbname") + "' and TABLE_NAME = 'coremultiflow'");
        SqlTable qtyTable = CawDs.getResult(sb.toString());
        if (qtyTable != null && qtyTable.size() > 0) {
            sb = new StringBuilder();
            // Example: code 'APPROVE' with beId 3 becomes 'APPROVE_3' with beId 0.
            sb.append(" update coremultiflow set `code` = concat(`code`,'_',beId), beId = 0 where beId != 0;");
            // A link's flowTypeId is zeroed when its flowtype row carries a beId different from
            // the link's flowBeId. The next statement zeroes ids that match no flowtype row at
            // all.
            sb.append(" update coremultiflowbe a, flowtype b set a.flowTypeId = 0 where a.flowTypeId = b.id and a.flowBeId != b.beId;");
            sb.append(" update coremultiflowbe a set a.flowTypeId = 0 where not exists (select 1 from flowtype b where a.flowTypeId = b.id);");
            try {
                CawDs.runUpdate(sb.toString());
            } catch (Exception ex) {
                // The failure propagates to the caller wrapped in a RuntimeException, with the
                // original exception kept as the cause.
                throw new RuntimeException("coremultiflow data fix failed", ex);
            }
        }
        return 0;
    }
}
