/*
 * Finds aicodesetting rows that share the same hId and aiCode pair and deletes the highest id of
 * each repeated pair in one statement. getRange places it in the Before_Db_StruFix phase, and run
 * returns 0 whether or not anything was deleted.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.logging.CawLog;

public class AICodeDataFix extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange(){
        return DataFix.RangeType.Before_Db_StruFix;
    }

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        // Each group with more than one row yields its max(id). For example, rows with ids 5 and 9
        // for one pair give maxId 9, so 9 is deleted and 5 is kept.
        sb.append(" select hId, aiCode, max(id) as maxId");
        sb.append(" from aicodesetting");
        sb.append(" group by hId, aiCode");
        sb.append(" having count(1) > 1");

        SqlTable chkTable = CawDs.getResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0){
            // The collected ids are joined with commas into an IN list, such as 9,14.
            String ids = "";
            for (int rec: chkTable){
                if (!StringLib.isEmpty(ids)){
                    ids += ",";
                }
                ids += chkTable.getValueStr(rec, "maxId");
            }
            if (!StringLib.isEmpty(ids)){
                try {
                    CawDs.runUpdate(" delete from aicodesetting where id in (" + ids + ")");
                } catch (Exception e){
                    CawLog.logException(e);
                }
            }

        }

        return 0;
    }
}
