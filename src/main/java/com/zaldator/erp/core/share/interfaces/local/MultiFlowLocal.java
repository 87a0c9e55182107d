/*
 * Checks whether a flow id is used, and looks up multi-flow links for a table name and entity.
 */
package com.zaldator.erp.core.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;

public interface MultiFlowLocal {

    boolean chkFLowUsed(Long id);

    SqlTable getMultiFlowLink(Long id, String tableName, SqlEntity sqlEntity);

}
