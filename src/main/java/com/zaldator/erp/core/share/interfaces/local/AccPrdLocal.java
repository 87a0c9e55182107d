/*
 * Declares four lookups keyed by a business entity id, each returning a SqlTable of results.
 */
package com.zaldator.erp.core.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

public interface AccPrdLocal {

    SqlTable getAccPrdUsedTable(long beId);

    SqlTable getDeleteReference(long beId, String fieldList);

    SqlTable getDateUsedChanged(long beId);

    SqlTable getDataFixTable(long beId, String action, boolean isFirstStage);
}
