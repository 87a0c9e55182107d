/*
 * Rebuilds the group-company tree for customers and then for vendors. Each row with a non-zero
 * groupCoId is handed to GroupCoTreeUtil.reGenTree, and the method returns how many rows were
 * handed over.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.erp.core.ejb.checker.GroupCoTreeUtil;

public class CliTreeDataFix2 extends DataFixAdapter {

    @Override
    public int run() {
        int cnt = 0;
        // id is aliased to cliId, so the table passed to reGenTree carries cliId and groupCoId
        // columns.
        String sql = "select id as cliId, groupCoId from cus where groupCoId != 0";

        SqlTable chkTable = CawDs.getSqlResult(sql);
        // A null or empty result skips the rebuild for that table and leaves cnt unchanged.
        if (chkTable != null && chkTable.size() > 0) {
            cnt = chkTable.size();
            GroupCoTreeUtil.reGenTree("cus", 0L, chkTable);
        }

        sql = "select id as cliId, groupCoId from ven where groupCoId != 0";

        chkTable = CawDs.getSqlResult(sql);
        if (chkTable != null && chkTable.size() > 0) {
            // Vendor rows are added to the customer count, so the return value covers both
            // tables.
            cnt += chkTable.size();
            GroupCoTreeUtil.reGenTree("ven", 0L, chkTable);
        }

        return cnt;
    }

}
