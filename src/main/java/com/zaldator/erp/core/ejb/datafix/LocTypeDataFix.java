/*
 * Merges location types owned by separate business entities into one shared set, in the
 * Before_Db_StruFix range. When the loctype table exists, each row with a nonzero beId gets that
 * beId appended to its code and its beId set to 0. The sharecontrol row for loctype then gets
 * separate set to 0. run returns the number of loctype rows changed, or 0 when the table is
 * absent.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ConvertLib;

public class LocTypeDataFix  extends DataFixAdapter {
    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.Before_Db_StruFix;
    }
    @Override
    public int run() {
        int count = 0;
        StringBuffer buf = new StringBuffer();
        // The updates run only if information_schema lists loctype in the database named by the
        // caw.database.dbname config value.
        buf.append("select 1 from information_schema.TABLES where TABLE_SCHEMA= '" + CawLib.getConfig("caw.database.dbname") + "' and TABLE_NAME = 'loctype'");
        SqlTable bufTable = CawDs.getResult(buf.toString());
        if (bufTable != null && bufTable.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // Example: code 'A01' with beId 5 becomes 'A01-5' with beId 0. The suffix keeps codes
            // from different entities distinct once beId is zeroed.
            sb.append(" update loctype set `code`=concat(`code`,'-',beId), beId = 0 where beId != 0;");
            // row_count() is saved right after the loctype update because the sharecontrol update
            // that follows would replace it.
            sb.append(" set @ctn = row_count();");
            sb.append(" update sharecontrol set separate = 0 where `code` = 'loctype';");
            sb.append(" select @ctn as ctn;");
            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (chkTable != null && chkTable.size() > 0) {
                count = ConvertLib.toInteger(chkTable.getValue(1,"ctn"));
            }
        }
        return count;
    }
}
