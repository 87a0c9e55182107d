/*
 * Stores and reads operation-audit rows in the "operationaudit" table through the injected
 * SqlTableCurdEAO. saveAudit wraps a non-empty SqlTable in an update parameter and turns the
 * outcome into a boolean, logging SQL failures. getAudit builds one multi-column IN condition from
 * each row's module name, operation key and record id and returns the matching rows. getEmptyAudit
 * reads the table's empty shape once into a static field and serves every later call from it.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StReadParam;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.interfaces.local.OpAuditLocal;
import com.zaldator.erp.core.share.interfaces.restful.OpAuditRestful;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/OpAuditEJB")
@Local({OpAuditLocal.class, OpAuditRestful.class})
public class OpAuditEJB implements OpAuditLocal, OpAuditRestful {
  

  public final static String curTableName = "operationaudit";
  // Static, so all bean instances share it; it is filled by the first getEmptyAudit call and
  // reused afterwards.
  private static SqlTable emptyTable = null;

  @EJB
  protected SqlTableCurdEAO curd;

  @Override
  public boolean saveAudit(SqlTable audits) {
    // A null or empty table returns false without reaching the database.
    if ( audits != null ){
      if( audits.size() > 0 ){
        StUpdateParam param = new StUpdateParam();
        param.setData(audits);
        param.setTableName(OpAuditEJB.curTableName);
        try {
          curd.save(param);
          return true;
        } catch (SQLException e) {
          CawLog.logException(e);
          return false;
        }
      }
    }
    return false;
  }

  @Override
  public SqlTable getAudit(SqlTable audit) {
    if (audit != null) {
      if (audit.size() > 0) {
        StReadParam param = new StReadParam();
        param.setTableName(OpAuditEJB.curTableName);

        // the dummy first tuple keeps the IN list valid before any rows are appended
        StringBuffer sb = new StringBuffer();
        sb.append("(moduleName, operationKey, recordId) in (('', '', 0)");
        // For one row ("sales", "approve", 42) the condition ends as "... in (('', '', 0),
        // ('sales', 'approve', 42))".
        for (int i : audit) {
          sb.append(", ('" + escapeSqlString(audit.getValueStr(i, "moduleName")) + "'");
          sb.append(", '" + escapeSqlString(audit.getValueStr(i, "operationKey")) + "'");
          // recordId is appended as a bare number, so it needs no escaping.
          sb.append(", " + audit.getLong(i, "recordId") + ")");
        }
        sb.append(")");
        param.setSimpleCond(sb.toString());
        return curd.read(param);
      }
    }
    // Null or empty input gives null rather than an empty table.
    return null;
  }

  @Override
  public SqlTable getEmptyAudit() {

    if (emptyTable == null) {
      emptyTable = curd.getEmptyTable(OpAuditEJB.curTableName);
    }
    return emptyTable.genEmptyTable();
  }

  private static String escapeSqlString(String value) {
    // Backslashes and single quotes are doubled; a null value becomes the text "null". For
    // example, O'Brien becomes O''Brien.
    return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
  }
}
