/*
 * Clears the department on each staff row that points to a dept row with beDept = 1 by setting
 * staff.dept to 0. Returns how many staff rows changed, or 0 when the count query yields no rows.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class StaffDeptDataFix  extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" update staff a, dept b set a.dept = 0 where a.dept = b.id and b.beDept = 1; ");
        // The count is selected in the same batch so that row_count() reflects the update just
        // above.
        sb.append(" select row_count() as ctn;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if(chkTable != null && chkTable.size() > 0){
            return ConvertLib.toInteger(chkTable.getValue(1,"ctn"));
        }
        return 0;
    }
}
