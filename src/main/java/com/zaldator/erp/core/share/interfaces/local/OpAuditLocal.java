/*
 * Saves audit rows, reads audits into a supplied blank table, or returns an empty audit table.
 */
package com.zaldator.erp.core.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

public interface OpAuditLocal {

    boolean saveAudit(SqlTable tmpAudTable);

    SqlTable getAudit(SqlTable blankTmpTable);

    SqlTable getEmptyAudit();
}
