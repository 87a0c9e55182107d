/*
 * Sends audit save and read calls to the OpAudit EJB, which is looked up once when the class
 * loads. If that lookup fails, the exception is logged and the field stays null, so every later
 * call throws NullPointerException.
 */
package com.zaldator.erp.core.share.lib;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.interfaces.local.OpAuditLocal;
import com.zaldator.logging.CawLog;

public class OpAuditLib {

  private static OpAuditLocal aoAudit;

  static {    
    try {
      aoAudit = JNDILocator.getInstance().lookupEJB("ce01_core/OpAuditEJB",
          OpAuditLocal.class);
    } catch (Exception e) {
      CawLog.logException(e);
    }
  }
  
  public static boolean addOpAudit(SqlTable audits) {
    return aoAudit.saveAudit(audits);
  }
  
  public static SqlTable getOpAudit(SqlTable audits) {
    return aoAudit.getAudit(audits);
  }
  
  public static SqlTable getEmptyOpAudit() {
    return aoAudit.getEmptyAudit();
  }
}
