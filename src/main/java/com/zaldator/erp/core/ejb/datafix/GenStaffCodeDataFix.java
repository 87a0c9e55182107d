/*
 * Sets globalsetting.genStaffCodeMethod to 'empId' wherever it is empty. Runs in the
 * After_Db_StruFix range and returns the number of rows changed.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class GenStaffCodeDataFix extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Db_StruFix;
    }

    @Override
    public int run() {
        final StringBuilder updateSb = new StringBuilder();

        int count = 0;

        // Only empty values are replaced, so a method already chosen is kept and a rerun changes
        // nothing.
        updateSb.append(" update globalsetting set genStaffCodeMethod = 'empId' where genStaffCodeMethod = ''; ");
        updateSb.append(" select row_count() as ctn; ");

        final SqlTable chkTable = CawDs.getSqlResult(updateSb.toString());
        // Row 1 holds ctn. A null or empty result keeps count at 0.
        if(chkTable != null && chkTable.size() > 0) {
            count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }

        return count;
    }

}
