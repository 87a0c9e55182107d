/*
 * Local interface for generic queries, multi-table reads and code-usage checks in project
 * accounting.
 */
package com.zaldator.erp.pjmac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface PjmAcBaseLocal {

  SqlTable getSqlResult(String sqlStr);

  List<SqlTable> getSqlResults(String readTableName);

  String checkCodeUsed(long beId, String code, String cheFA, long id, String actCheckFieldName);
}
