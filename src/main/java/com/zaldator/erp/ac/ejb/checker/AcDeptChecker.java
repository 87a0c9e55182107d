/*
 * Guards saves of an existing dept when its beDept flag changes. It compares the submitted flag
 * with the row returned for the same id. Clearing the flag is refused while a maint record refers
 * to the dept through toBeId. Setting the flag is refused while any of eight AR/AP tables refers
 * to it through aiCnDeptId. A refusal is a FAILED_SAVE message that names the first blocking
 * record's code and points at beDept on row 1.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;

public class AcDeptChecker {

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkSaveEntity(SeSaveParam param) {
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    if (entity == null) {
      return null;
    }

    SqlTable mainTable = entity.getMainData();
    if (mainTable == null) {
      return null;
    }
    // An id of 0 or less means nothing is stored yet, so there is no previous flag to compare.
    long id = mainTable.getLong(1, "id");
    if(id > 0){
      SqlTable v_dept = MacCheckerUtil.excuteQuery("dept", id);
      // With no stored row to compare, the save is not blocked.
      if (v_dept == null || v_dept.size()<=0) return null;
      boolean beDept = mainTable.getBoolean(1, "beDept");
      boolean v_beDept = v_dept.getBoolean(1, "beDept");
      // Only a change of the flag runs the reference checks; saving the same value always passes.
      if(beDept != v_beDept) {
        // The flag goes from true to false, so records that refer to this dept through toBeId
        // block the change.
        if (beDept == false){
          msg = checkBeUsed(id);
          if(msg != null) {
            // The locator ties the error to the beDept field on row 1 of the dept table.
            MsgLocator locator = new MsgLocator("dept", "beDept");
            locator.setRow(1);
            msg.getLocators().add(locator);
          }
        } else if (beDept == true){
          // The flag goes from false to true, so documents that refer to this dept through
          // aiCnDeptId block the change.
          msg = checkDeptUsed(id);
          if(msg != null) {
            MsgLocator locator = new MsgLocator("dept", "beDept");
            locator.setRow(1);
            msg.getLocators().add(locator);
          }
        }
      }
    }
    return msg;
  }

  /**
   * LIMIT 1 is enough because one hit decides the result and its code is quoted in the text.
   */
  private CheckMsg checkBeUsed(long id){

    if(id == 0) return null;

    // The id is a long concatenated into the SQL, so only digits and a sign reach the query.
    String sb = "SELECT id, code, ce01Module FROM maint"
            + " WHERE toBeId = " + id + " Limit 1;";
    SqlTable beFkTable = CawDs.getSqlResult(sb);
    if(beFkTable!=null && beFkTable.size()>0){
      CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
      // The template's %xxxx% becomes the lawEntity label and %yyyy% the journalVoucher label with
      // the code in brackets. For a record coded JV7, %yyyy% reads "<label>(JV7)".
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxModifyInyyyy")
              .replace("%xxxx%", CawGlobal.getMess("ce01_core.lawEntity"))
              .replace("%yyyy%", CawGlobal.getMess("ce01_ac.journalVoucher")+
                      "("+beFkTable.getString(1, "code")+")" ));
      return msg;

    }

    return null;
  }

  /**
   * Tables are probed one by one in a fixed order, and the first table with a match returns its
   * message. Later tables are not queried, so only one blocking document is reported.
   */
  private CheckMsg checkDeptUsed(long id){
    if(id == 0) return null;

    String sb = "";
    sb = "SELECT id, code, ce01Module FROM mainartran"
            + " WHERE aiCnDeptId = " + id + " Limit 1;";
    SqlTable beFkTable = CawDs.getSqlResult(sb);
    if(beFkTable!=null && beFkTable.size()>0){
      CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
      // Every branch uses the same template with the cnDept label. Only the document label and the
      // quoted code differ.
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxModifyInyyyy")
              .replace("%xxxx%", CawGlobal.getMess("ce01_core.cnDept"))
              .replace("%yyyy%", CawGlobal.getMess("ce01_ac.arTran")+
                      "("+beFkTable.getString(1, "code")+")" ));
      return msg;

    }

    // Opening AR records are checked after AR transactions.
    sb = "SELECT id, code, ce01Module FROM mainarini"
            + " WHERE aiCnDeptId = " + id + " Limit 1;";
    beFkTable = CawDs.getSqlResult(sb);
    if(beFkTable!=null && beFkTable.size()>0){
      CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxModifyInyyyy")
              .replace("%xxxx%", CawGlobal.getMess("ce01_core.cnDept"))
              .replace("%yyyy%", CawGlobal.getMess("ce01_ac.arIni")+
                      "("+beFkTable.getString(1, "code")+")" ));
      return msg;

    }

    // Receipt registers are checked next.
    sb = "SELECT id, code, ce01Module FROM mainrecreg"
            + " WHERE aiCnDeptId = " + id + " Limit 1;";
    beFkTable = CawDs.getSqlResult(sb);
    if(beFkTable!=null && beFkTable.size()>0){
      CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxModifyInyyyy")
              .replace("%xxxx%", CawGlobal.getMess("ce01_core.cnDept"))
              .replace("%yyyy%", CawGlobal.getMess("ce01_ac.recReg")+
                      "("+beFkTable.getString(1, "code")+")" ));
      return msg;

    }

    // Opening DR records come before the AP tables.
    sb = "SELECT id, code, ce01Module FROM maindrini"
            + " WHERE aiCnDeptId = " + id + " Limit 1;";
    beFkTable = CawDs.getSqlResult(sb);
    if(beFkTable!=null && beFkTable.size()>0){
      CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxModifyInyyyy")
              .replace("%xxxx%", CawGlobal.getMess("ce01_core.cnDept"))
              .replace("%yyyy%", CawGlobal.getMess("ce01_ac.drIni")+
                      "("+beFkTable.getString(1, "code")+")" ));
      return msg;

    }

    // The AP group starts here: transactions, then opening records, then payment registers.
    sb = "SELECT id, code, ce01Module FROM mainaptran"
            + " WHERE aiCnDeptId = " + id + " Limit 1;";
    beFkTable = CawDs.getSqlResult(sb);
    if(beFkTable!=null && beFkTable.size()>0){
      CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxModifyInyyyy")
              .replace("%xxxx%", CawGlobal.getMess("ce01_core.cnDept"))
              .replace("%yyyy%", CawGlobal.getMess("ce01_ac.apTran")+
                      "("+beFkTable.getString(1, "code")+")" ));
      return msg;

    }

    sb = "SELECT id, code, ce01Module FROM mainapini"
            + " WHERE aiCnDeptId = " + id + " Limit 1;";
    beFkTable = CawDs.getSqlResult(sb);
    if(beFkTable!=null && beFkTable.size()>0){
      CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxModifyInyyyy")
              .replace("%xxxx%", CawGlobal.getMess("ce01_core.cnDept"))
              .replace("%yyyy%", CawGlobal.getMess("ce01_ac.apIni")+
                      "("+beFkTable.getString(1, "code")+")" ));
      return msg;

    }

    sb = "SELECT id, code, ce01Module FROM mainpayreg"
            + " WHERE aiCnDeptId = " + id + " Limit 1;";
    beFkTable = CawDs.getSqlResult(sb);
    if(beFkTable!=null && beFkTable.size()>0){
      CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxModifyInyyyy")
              .replace("%xxxx%", CawGlobal.getMess("ce01_core.cnDept"))
              .replace("%yyyy%", CawGlobal.getMess("ce01_ac.payReg")+
                      "("+beFkTable.getString(1, "code")+")" ));
      return msg;
    }

    // Opening DP records are the last table probed.
    sb = "SELECT id, code, ce01Module FROM maindpini"
            + " WHERE aiCnDeptId = " + id + " Limit 1;";
    beFkTable = CawDs.getSqlResult(sb);
    if(beFkTable!=null && beFkTable.size()>0){
      CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxModifyInyyyy")
              .replace("%xxxx%", CawGlobal.getMess("ce01_core.cnDept"))
              .replace("%yyyy%", CawGlobal.getMess("ce01_ac.dpIni")+
                      "("+beFkTable.getString(1, "code")+")" ));
      return msg;

    }

    // No table refers to the dept, so the flag change is allowed.
    return null;
  }
}
