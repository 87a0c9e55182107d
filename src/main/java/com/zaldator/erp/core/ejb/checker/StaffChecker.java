/*
 * Checks and fills in a staff record before it is saved, refreshes the cached user options after a
 * save, and guards against deleting a staff record. Each annotated method is an entity check that
 * reads row 1 of the record's main table. A check passes by returning null and fails by returning
 * a CheckMsg whose locators point at the offending fields. Before a save, the checks normalize the
 * code, make sure the employee link agrees with the staff category, keep an employee from losing
 * its last staff link, check the email addresses, and copy the linked employee's details onto the
 * staff row. Before a delete, the same link rule is enforced.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.TextPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class StaffChecker {

  /**
   * Normalizes the staff code by the text pattern that the data dictionary sets on the main
   * table's "code" column, then requires employeeId exactly when staffCat is "emp".
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 99)
  public CheckMsg validData(SeSaveParam param) {
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable data = entity.getMainData();
    long curId = data.getLong(1, "id");
    String code = data.getString(1, "code");
    Module m = param.getModuleInfo();
    if (m != null) {
      String mainTableName = m.getMainTable();
      DdTable ddTable = CawGlobal.getDDTable(mainTableName);
      if (ddTable != null) {
        Map<String, DdColumn> cols = ddTable.getColumn();
        if (cols.containsKey("code")) {
          DdColumn codeColumn = cols.get("code");
          if (codeColumn != null) {
            String strDefPattern = codeColumn.getDefPattern();
            CawPattern codePattern = CawGlobal.getPattern(strDefPattern);
            // Only a TextPattern carries the length, upper-case and trim rules, so other pattern
            // types leave the code unchecked and unchanged.
            if (codePattern != null && codePattern instanceof TextPattern) {
              int length = ((TextPattern) codePattern).getLength();
              // The length is measured before upper-casing and trimming, so surrounding spaces
              // count: with length 5, " ABCD " has 6 characters and fails even though "ABCD" would
              // fit.
              if (code.length() > length) {
                msg =
                    CheckMsgLib.createMsg(
                        CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.codeLengthOverflow"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.codeLengthOverflow"));
                return msg;
              }
              // Upper-casing runs before trimming, and each step writes back to row 1, so " ab "
              // is saved as "AB".
              if (((TextPattern) codePattern).isUpperCase()) {
                code = code.toUpperCase();
                data.setValue(1, "code", code);
              }
              if (((TextPattern) codePattern).isTrim()) {
                code = code.trim();
                data.setValue(1, "code", code);
              }
            }
          }
        }
      }
    }
    String staffCat = data.getString(1, "staffCat");
    long curEmpId = data.getLong(1, "employeeId");
    // Category "emp" needs a nonzero employeeId. Any other category, including a null staffCat, is
    // rejected only when employeeId is positive.
    if ("emp".equals(staffCat)) {
      if (curEmpId == 0) {
        msg =
            CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("msg.requiredFieldMiss"));
        msg.setInfo_desc(CawGlobal.getMess("msg.requiredFieldMiss"));
        msg.getLocators().add(new MsgLocator("staff", "employeeId"));
        return msg;
      }
    }
    else {
      if (curEmpId > 0) {
        msg =
            CheckMsgLib.createMsg(
                CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.employeeIDNotNeed"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_core.employeeIDNotNeed"));
        msg.getLocators().add(new MsgLocator("staff", "employeeId"));
        return msg;
      }
    }
    return null;
  }

  /**
   * Applies on update only: if the record previously linked to an employee and now links elsewhere
   * or nowhere, that employee must still have another staff record. For example, if staff 7 moves
   * from employee 3 to employee 5 and no other staff has employeeId 3, the save fails.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 99)
  public CheckMsg employeeIdChecking(SeSaveParam param) {
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable data = entity.getMainData();
    long curId = data.getLong(1, "id");
    // A new record has id 0 and so has no stored link that could be lost.
    if (curId != 0) {
      long curEmpId = data.getLong(1, "employeeId");
      /**
       * 1. query old staff data for empID; 2. if oldID == newEmpId return; 3. if oldID != newEmpId
       * - query staff by oldEmpId - if size > 0 return - else return errorMsg
       */
      MacSearchLocal search = MacEJBLib.getMacSearchEJB();
      List<FormatCond> appendCond = new ArrayList();
      appendCond.add(MacUtil.simpleCond("id", "=", curId + ""));
      List<String> extraFields = new ArrayList();
      extraFields.add("staff.employeeId");
      // Reads the currently stored row for this id, requesting staff.employeeId as an extra field,
      // to compare the old link with the incoming one.
      SqlTable oldStaffTable = search.searchData(0L, "staff", extraFields, appendCond);
      if (oldStaffTable != null && oldStaffTable.size() > 0) {
        long oldEmpId = oldStaffTable.getLong(1, "employeeId");

        // An oldEmpId of 0 means the record had no link before, so there is nothing to protect.
        if (oldEmpId != curEmpId && oldEmpId > 0) {
          List<FormatCond> staffCheckAppendCond = new ArrayList();
          staffCheckAppendCond.add(MacUtil.simpleCond("id", "!=", curId + ""));
          staffCheckAppendCond.add(MacUtil.simpleCond("employeeId", "=", oldEmpId + ""));
          // This looks for any other staff row that still points at the old employee; finding one
          // lets the change through.
          SqlTable otherStaffTable = search.searchData(0L, "staff", null, staffCheckAppendCond);
          if (otherStaffTable != null && otherStaffTable.size() > 0) {
            return null;
          } else {
            msg =
                CheckMsgLib.createMsg(
                    CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.employeeMustLinkStaff"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.employeeMustLinkStaff"));
            msg.getLocators().add(new MsgLocator("staff", "employeeId"));
            return msg;
          }
        }
      }
    }
    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkEmail(SeSaveParam param) {
    String email = param.getSqlEntity().getMainData().getString(1, "email");
    if (StringLib.isEmpty(email)) {
      return null;
    }
    CheckMsg msg = null;
    String[] emailAddrArray = email.split(";");
    for (String item : emailAddrArray) {
      email = item.trim();
      if (!StringLib.isEmpty(email) && !StringLib.isValidEmailAddress(email)) {
        msg = CheckMsgLib.createMsg(CawError.EMAILFORMATERROR, null);
        msg.addLocators(new MsgLocator("staff", "email"));
        break;
      }
    }
    return msg;
  }

  /** Copies the linked employee's fields onto the staff record. */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 100)
  public CheckMsg updateStatus(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable data = entity.getMainData();
    long curEmpId = data.getLong(1, "employeeId");
    // Only a positive employeeId triggers the copy. Unlinked staff keep their own values.
    if (curEmpId > 0) {
      List<String> extraFields = new ArrayList<>();
      extraFields.add("status");
      extraFields.add("dept");
      extraFields.add("position");
      extraFields.add("email");
      extraFields.add("sex");
      extraFields.add("birthday");
      extraFields.add("mobile");
      extraFields.add("mobileCountry");
      List<FormatCond> staffCheckAppendCond = new ArrayList();
      staffCheckAppendCond.add(MacUtil.simpleCond("id", "=", curEmpId + ""));
      SqlTable employee =
          MacEJBLib.getMacSearchEJB()
              .searchData(Long.valueOf("0"), "employee", extraFields, staffCheckAppendCond);
      if (employee != null && employee.size() > 0) {
        String status = employee.getString(1, "status");
        long deptId = employee.getLong(1, "dept");
        long positionId = employee.getLong(1, "position");
        String email = employee.getString(1, "email");
        String sex = employee.getString(1, "sex");
        Date birthday = (Date) employee.getObject(1, "birthday");
        String mobile = employee.getString(1, "mobile");
        String mobileCountry = employee.getString(1, "mobileCountry");
        // A dept id is kept only if a cnDept row exists for it; otherwise it becomes 0, so the
        // staff row is never given a department that cannot be found.
        if (deptId != 0) {
          SqlTable cnDept =
              MacEJBLib.getMacSearchEJB()
                  .searchData(Long.valueOf("0"), "cnDept", Long.valueOf(deptId));
          if (cnDept == null || cnDept.size() == 0) {
            deptId = 0;
          }
        }
        // For an import (import_check true), each read-only field may be supplied only blank or
        // equal to the employee's value. Every mismatch adds a locator. If there are no
        // mismatches, the method falls through and overwrites the fields. For example, an imported
        // dept 12 against an employee dept of 15 puts a locator on "dept".
        if (ConvertLib.toBoolean(param.getJsonParam().getBooleanValue("import_check"))) {
          CheckMsg msg =
              CheckMsgLib.createMsg(
                  CawError.FAILED_SAVE,
                  CawGlobal.getMess("ce01_core.cannotModifyReadOnlyFields"));
          msg.setInfo_desc(CawGlobal.getMess("ce01_core.cannotModifyReadOnlyFields"));
          // The dept is compared with deptId after the cnDept check above, so an employee
          // department that no longer exists is compared as 0.
          if (data.getLong(1, "dept") != 0 && data.getLong(1, "dept") != deptId) {
            msg.getLocators().add(new MsgLocator("staff", "dept"));
          }
          if (data.getLong(1, "position") != 0 && data.getLong(1, "position") != positionId) {
            msg.getLocators().add(new MsgLocator("staff", "position"));
          }
          if (!data.getValueStr(1, "email").isEmpty() && !data.getValueStr(1, "email").equals(email)) {
            msg.getLocators().add(new MsgLocator("staff", "email"));
          }
          if (!data.getValueStr(1, "sex").isEmpty() && !data.getValueStr(1, "sex").equals(sex)) {
            msg.getLocators().add(new MsgLocator("staff", "sex"));
          }
          // The staff field is "birth" while the employee field is "birthday". A null value or
          // DateLib's empty time counts as not supplied.
          if (data.getValue(1, "birth") != null
              && ((Date) data.getValue(1, "birth")).compareTo(DateLib.getEmptyTime()) != 0
              && ((Date) data.getValue(1, "birth")).compareTo(birthday) != 0) {
            msg.getLocators().add(new MsgLocator("staff", "birth"));
          }
          if (!data.getValueStr(1, "mobile").isEmpty() && !data.getValueStr(1, "mobile").equals(mobile)) {
            msg.getLocators().add(new MsgLocator("staff", "mobile"));
          }
          if (!data.getValueStr(1, "mobileCountry").isEmpty()
              && !data.getValueStr(1, "mobileCountry").equals(mobileCountry)) {
            msg.getLocators().add(new MsgLocator("staff", "mobileCountry"));
          }
          if(msg.getLocators().size() > 0) {
        	  	return msg;
          }
        }
        // The employee's values replace the staff values without condition, including status,
        // which the import comparison above does not check.
        data.setValue(1, "status", status);
        data.setValue(1, "dept", deptId);
        data.setValue(1, "position", positionId);
        data.setValue(1, "email", email);
        data.setValue(1, "sex", sex);
        data.setValue(1, "birth", birthday);
        data.setValue(1, "mobile", mobile);
        data.setValue(1, "mobileCountry", mobileCountry);
      }
    }
    return null;
  }

  /**
   * When the JSON parameters carry userId, this re-reads the useroption rows whose hId equals that
   * id, stores them in the "erp_userOption" cache under the id, and raises COREUSEROPTION with the
   * id as a string. The cast unboxes, so userId must arrive as a Long.
   */
  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
  	public CheckMsg updateCacheAfterSave(SeSaveParam param) {
		if(param.getJsonParam() != null) {
			if(param.getJsonParam().get("userId") != null) {
				long userId = (long) param.getJsonParam().get("userId");
				SqlTable useroption = MacCheckerUtil.excuteQuery("useroption", " hId = " + userId);
				
				CawCache.putObject("erp_userOption", userId, useroption);
				CawClusterLib.callClusterEvent(ErpClusterEvent.COREUSEROPTION, 
						ConvertLib.toString(userId));
			}
		}
		return null;
	}
  
  /** Blocks deleting the only staff linked to an employee. */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
  public CheckMsg checkDeleteReference(SeDeleteParam param) {
    CheckMsg msg = null;
    long staffId = param.getEntityId();
    // A delete triggered by deleting the employee itself skips the rule, because that employee is
    // going away too.
    if (param.getJsonParam().containsKey("isFromDelEmployee")) {

      if (ConvertLib.toBoolean(param.getJsonParam().get("isFromDelEmployee"))) {
        return null;
      }
    }
    if (staffId > 0) {
      SqlEntityEAOLocal sqlEntityEao = MacCheckerUtil.getSqlEntityEAO();
      if (sqlEntityEao == null) {
        // Without the entity EAO the stored link cannot be read, so the delete is refused with
        // INVALID_PARAM.
        return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "sqlEntityEao == null");
      }
      // The delete parameter carries only the id, so the stored entity is loaded through the
      // module name to find its employeeId.
      SeReadParam readParam = new SeReadParam(param.getModuleInfo().getName());
      readParam.setEntityId(staffId);
      SqlEntity sqlEntity = sqlEntityEao.loadEntity(readParam);
      if (sqlEntity != null) {
        SqlTable staff = sqlEntity.getData("staff");
        if (staff != null && staff.size() > 0) {
          long employeeId = staff.getLong(1, "employeeId");
          if (employeeId > 0) {
            List<FormatCond> appCond = new ArrayList<>();
            appCond.add(MacUtil.simpleCond("employeeId", "=", employeeId + ""));
            appCond.add(MacUtil.simpleCond("id", "!=", staffId + ""));
            SqlTable staffs =
                MacEJBLib.getMacSearchEJB()
                    .searchData(Long.valueOf("0"), "staff", null, appCond);
            // Another staff row with the same employeeId keeps the employee linked, so the delete
            // may go ahead. Otherwise this record is the employee's last staff and the delete is
            // refused.
            if (staffs != null && staffs.size() > 0) {
              return null;
            } else {
              msg =
                  CheckMsgLib.createMsg(
                      CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.employeeMustLinkStaff"));
              msg.setInfo_desc(CawGlobal.getMess("ce01_core.employeeMustLinkStaff"));
              return msg;
            }
          }
        }
      }
    }
    return msg;
  }
}
