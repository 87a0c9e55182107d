/*
 * Sets enableAcMultiFlow to 1 on each befile row other than id 0 whose beId appears as flowBeId in
 * acmultiflowbe, or as srcBeId or tarBeId in jlmultiflowtrans.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AcMultiFlowEnableDataFix extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" update befile a");
        sb.append(" set enableAcMultiFlow = 1");
        sb.append(" where id != 0 ");
        sb.append(" and (exists (select 1 from acmultiflowbe b where a.beId = b.flowBeId)");
        // Either link is enough; a beId present only as a jlmultiflowtrans target is still
        // enabled.
        sb.append("  or exists (select 1 from jlmultiflowtrans b where a.beId = b.srcBeId or a.beId = b.tarBeId));");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
