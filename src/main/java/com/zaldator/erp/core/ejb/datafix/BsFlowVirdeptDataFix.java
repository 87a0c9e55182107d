/*
 * Clears virtual-department checking on flowtype rows whose business entity has virtual
 * departments disabled, and returns the number of rows changed.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class BsFlowVirdeptDataFix extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        // Reports the After_Db_StruFix range to the data-fix framework.
        return DataFix.RangeType.After_Db_StruFix;
    }

    @Override
    public int run() {

        final StringBuilder updateSb = new StringBuilder();
        int count = 0;
        updateSb.append(" update flowtype a, befile b set a.chkVirDept = 0, a.virDeptList = '' ");
        // The join on beId ties each flowtype to its befile row, and beId > 0 leaves flowtypes
        // with beId 0 untouched.
        updateSb.append(" where a.chkVirDept = 1 and a.beId > 0 and a.beId = b.beId and b.enableVirDept = 0; ");
        updateSb.append(" select row_count() as ctn; ");

        final SqlTable chkTable = CawDs.getSqlResult(updateSb.toString());
        if(chkTable != null && chkTable.size() > 0){
            count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }

        return count;
    }
}
