/*
 * Copies every accdfrulefieldmap row for field cnDeptId into matching rows for virDeptId,
 * replacing any virDeptId mappings already there, and returns the number of rows inserted. The
 * whole batch is built as one string and sent in a single getSqlResult call, so the temporary
 * table lives only across these statements.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AccdfruleDataFix2 extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        // Dropping first lets the create succeed even if a table of this name is still open in the
        // session.
        sb.append(" DROP TEMPORARY TABLE if exists t_accdfrulefieldmap_cnDeptId;");

        sb.append(" create temporary table t_accdfrulefieldmap_cnDeptId select * from accdfrulefieldmap where fieldName = 'cnDeptId';");

        sb.append(" update t_accdfrulefieldmap_cnDeptId set fieldName = 'virDeptId',sourceField = 'virDeptId';");

        // Clearing the existing virDeptId rows first keeps repeated runs from piling up duplicate
        // mappings.
        sb.append(" delete from accdfrulefieldmap where fieldName = 'virDeptId' or sourceField = 'virDeptId';");

        sb.append(" insert into accdfrulefieldmap(hId, itemNo, footerKey, ce01Module, module, fieldName, sourceTable, sourceField, defValue, fieldType) ");
        sb.append(" select hId, itemNo, footerKey, ce01Module, module, fieldName, sourceTable, sourceField, defValue, fieldType from t_accdfrulefieldmap_cnDeptId;");

        // row_count() reports only the last statement, so it is read right after the insert.
        sb.append(" select row_count() as ctn;");

        sb.append(" DROP TEMPORARY TABLE if exists t_accdfrulefieldmap_cnDeptId;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }

        return 0;
    }
}
