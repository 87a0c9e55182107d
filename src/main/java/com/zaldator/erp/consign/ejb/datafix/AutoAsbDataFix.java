/*
 * Copies each consignment line's header flow type into its asbFlowTypeId where the line has a
 * positive asbId but no flow type yet, and returns the updated row count, or 0 when no result
 * table comes back.
 */
package com.zaldator.erp.consign.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AutoAsbDataFix extends DataFixAdapter {

	@Override
	public int run() {
		StringBuilder sb = new StringBuilder();
        sb.append(" update consigncdnt a, consignmaincdn b set a.asbFlowTypeId = b.flowTypeId where a.asbId > 0 and a.asbFlowTypeId <= 0 and a.hId = b.id; ");
        sb.append(" select row_count() as ctn");
        
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if(chkTable != null && chkTable.size() > 0) {
        	return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
	}

}
