/*
 * Moves audit-trail entries from the 'ce01_ac' frozen-period operation key to the 'ce01_core' key
 * and deletes the old key from audittrailoperation.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AuditTrailFix extends DataFixAdapter {

	@Override
	public int run() {
		StringBuilder sb = new StringBuilder();
		sb.append(" update audittrail set operation = 'ce01_core.auditTrailFrozenPeriodUpdate' where operation = 'ce01_ac.auditTrailFrozenPeriodUpdated'; ");
		sb.append(" delete from audittrailoperation where operation = 'ce01_ac.auditTrailFrozenPeriodUpdated'; ");
		// The returned count comes from the delete, because row_count() reports only the statement
		// just before it.
		sb.append(" select row_count() as ctn;");

		final SqlTable chkTable = CawDs.getSqlResult(sb.toString());

		if (chkTable != null && chkTable.size() > 0)
			return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));

		return 0;
	}
}
