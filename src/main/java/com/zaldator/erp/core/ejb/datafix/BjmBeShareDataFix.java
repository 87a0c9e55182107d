/*
 * Converts per-entity bjm data into shared data. Duplicate codes are made unique by appending the
 * beId, every bjm and bjmt row is moved to beId 0, and sharecontrol marks bjm as not separate. All
 * of this runs only when both tables exist.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ConvertLib;

public class BjmBeShareDataFix extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.Before_Db_StruFix;
    }

    @Override
    public int run() {
        int ctn = 0;
        StringBuffer buf = new StringBuffer();
        // Counts matching table names in the configured schema; a size of 2 means both bjm and
        // bjmt exist.
        buf.append("select 1 from information_schema.TABLES where TABLE_SCHEMA= '"+ CawLib.getConfig("caw.database.dbname") + "' and TABLE_NAME in ('bjm', 'bjmt'); ");

        final SqlTable bufTable = CawDs.getResult(buf.toString());
        if (bufTable != null && bufTable.size() == 2) {
            final StringBuilder sb = new StringBuilder();
            // Example: code 'X' under beId 0 and beId 5 leaves the beId 0 row as 'X' and renames
            // the other to 'X-5'. The nested derived table lets MySQL read bjm in a subquery of
            // its own update. This rename must run before beId is reset, since it uses beId.
            sb.append(" update bjm set code=concat(code,'-', beId) where code in (select b.code from (select a.code from bjm a group by a.code having count(*) > 1) b)  and beId != 0; ");
            sb.append(" update bjm a set a.beId = 0 where beId > 0; ");
            sb.append(" update bjmt a set a.beId = 0 where beId > 0; ");
            sb.append(" update sharecontrol set separate = 0 where `code` = 'bjm';");
            // The count added to ctn comes from the sharecontrol update only.
            sb.append(" select row_count() as ctn;");

            final SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if(chkTable != null && chkTable.size() > 0){
                ctn += ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        }
        return ctn;
    }
}
