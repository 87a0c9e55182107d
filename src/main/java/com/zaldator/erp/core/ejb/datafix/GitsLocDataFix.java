/*
 * Flags the location coded GITS with isGits = 1. Returns row_count() for that update, or 0 when no
 * result rows come back.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class GitsLocDataFix extends DataFixAdapter {

    @Override
    public int run() {

        final StringBuilder sb = new StringBuilder();

        sb.append(" update loc a");
        sb.append(" set isGits = 1");
        // Only rows whose code equals GITS are touched; every other location keeps its isGits
        // value.
        sb.append(" where code = 'GITS'; ");
        sb.append(" select row_count() as ctn");

        final SqlTable chkTable = CawDs.getSqlResult(sb.toString());

        if(chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }

        return 0;
    }

}
