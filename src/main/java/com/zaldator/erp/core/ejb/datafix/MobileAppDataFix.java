/*
 * Clears template references in coremobiletemplate that point nowhere, in the Before_Db_StruFix
 * range. When that table exists in the configured database, each nonzero templateId with no
 * matching template.id is set to 0. run returns the number of rows updated, or 0 when the table is
 * missing or the count query returns no rows.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ConvertLib;

public class MobileAppDataFix extends DataFixAdapter {
    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.Before_Db_StruFix;
    }
    @Override
    public int run() {
        int count = 0;
        StringBuffer buf = new StringBuffer();
        // The information_schema check skips the update on databases that have no
        // coremobiletemplate table.
        buf.append("select 1 from information_schema.TABLES where TABLE_SCHEMA= '" + CawLib.getConfig("caw.database.dbname") + "' and TABLE_NAME = 'coremobiletemplate'");
        SqlTable bufTable = CawDs.getResult(buf.toString());
        if (bufTable != null && bufTable.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // Example: templateId 42 with no template row of id 42 becomes 0. Rows already at 0
            // are excluded, so they add nothing to the count.
            sb.append(" update coremobiletemplate a set a.templateId = 0 where a.templateId != 0 and not exists(select 1 from template b where a.templateId = b.id);");
            sb.append(" select row_count() as ctn;");
            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (chkTable != null && chkTable.size() > 0) {
                count = ConvertLib.toInteger(chkTable.getValue(1,"ctn"));
            }
        }
        return count;
    }
}
