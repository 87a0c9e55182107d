/*
 * Resets the label key of each udffield tied to an attribute type so that it matches that type's
 * code, and returns the number of rows changed.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AttTypeUdffieldLabelDataFix extends DataFixAdapter {
    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.Before_Db_StruFix;
    }

    @Override
    public int run() {

        final StringBuilder updateSb = new StringBuilder();
        int count = 0;
        updateSb.append(" update udffield a, atttype b ");
        updateSb.append(" set a.labelMess = CONCAT('ce01_core.udfAttType_', b.code), a.iRev = a.iRev + 1 ");
        // Example: atttype code 'SIZE' links to udffield 'udfATSIZE', whose labelMess becomes
        // 'ce01_core.udfAttType_SIZE'. Rows that already match are excluded, so a rerun returns 0.
        updateSb.append(" where a.code = CONCAT('udfAT', b.code) and a.labelMess != CONCAT('ce01_core.udfAttType_', b.code); ");
        updateSb.append(" select row_count() as ctn; ");

        final SqlTable chkTable = CawDs.getSqlResult(updateSb.toString());
        if(chkTable != null && chkTable.size() > 0){
            count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }

        return count;
    }
}
