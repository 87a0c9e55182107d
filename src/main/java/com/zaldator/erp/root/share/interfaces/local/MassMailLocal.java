/*
 * Previews and sends mass mail described by a massmail table, with optional record and site
 * tables. It also returns a module's column list, a page of mail log for a massmail and record,
 * and a module's one-to-one tables as a map from string to table.
 */
package com.zaldator.erp.root.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;

import java.util.Map;

public interface MassMailLocal {

  CheckMsg preview(SqlTable massmail);

  CheckMsg sendMail(SqlTable massmail);

  CheckMsg sendMail(SqlTable massmail, SqlTable records);

  CheckMsg sendMail(SqlTable massmail, SqlTable records, SqlTable siteTable);

  CheckMsg previewRecords(SqlTable massmail, SqlTable mainTable);

  SqlTable searchColumnList(String moduleName);

  SqlTable getMailLog(long massmailId, long recordId, int pageIndex);

  Map<String, SqlTable> loadModuleOneToOneTables(String moduleName, String firstLevelColumn);

}
