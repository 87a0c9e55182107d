/*
 * Keeps staff records in step with an employee record. When an employee is saved, updateStaff gets
 * the linked staff entities from generateStaffEntity, which loads them by employeeId or creates
 * one new entity, and updateStaffEntity copies the employee's fields onto each. New staff get a
 * code from createStaffCode. Each entity is then saved on the caller's connection, and the lookup
 * caches are refreshed. When an employee is deleted, deleteStaff deletes every staff row linked by
 * employeeId. Each staff save or delete runs the staff module's BEFORE checkers, then the EAO
 * call, then the AFTER checkers, and the first failure ends the loop with a message.
 */
package com.zaldator.erp.core.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.bean.general.gencode.AutoGenCodeEJB;
import com.zaldator.core.ejb.bean.general.gencode.GenCodeLib;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.CheckerLib;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.AccessLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.AutoGenCodeLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.TextPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

public class EmployeeExtChecker {

  /**
   * Runs while an employee is being saved (checkOrder 200). It returns null when every staff
   * entity was saved or skipped, or when none could be built. Otherwise it returns the first
   * failure message.
   */
  @EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 200)
  public CheckMsg updateStaff(SeSaveParam param, Connection conn) {
    CheckMsg msg = null;
    MacSearchLocal search = MacEJBLib.getMacSearchEJB();
    if (search == null) {
      msg = CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "MacSearchLocal can not access");
      msg.setInfo_desc("MacSearchLocal can not access");
      return msg;
    }

    SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
    if (curdEao == null) {
      CawLog.error("SqlEntityEAOLocal is null");
      msg = CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SqlEntityEAOLocal is null");
      msg.setInfo_desc("SqlEntityEAOLocal is null");
      return msg;
    }

    // An empty list comes back when the CRUD EJB lookup fails or when creating or loading the
    // staff failed. In that case msg is still null, so the employee save is not blocked.
    List<SqlEntity> staffEntities = generateStaffEntity(param);
/** no save StaffEntity */
    if (staffEntities == null || staffEntities.size() == 0) {
      return msg;
    }

    for (SqlEntity staffEntity : staffEntities) {
      SqlTable staff = staffEntity.getMainData();
      // An id of 0 marks an entity that came from createEntity and has not been stored yet.
      long staffId = staff.getLong(1, "id");

      /* New staff: generate the staff code */
      if (staffId == 0) {
        staff.setValue(1, "createDate", DateLib.getCurTime());
        String genStaffCodeMethod = "";
        // The global option genStaffCodeMethod picks the code strategy. A blank value is treated
        // like "empId" in createStaffCode.
        SqlTable gsTable = MacUtil.getGlobalOption();
        if (gsTable != null && gsTable.size() > 0) {
          genStaffCodeMethod = gsTable.getString(1, "genStaffCodeMethod");
        }
        String code = createStaffCode(genStaffCodeMethod, param.getSqlEntity(), staffEntity);
        /** Check if the staff code already exists **/
        MacQuery query = new MacQuery("SELECT a.id, a.employeeId FROM staff a WHERE a.`code`=:staffCode ;");
        query.addParam("staffCode", code);
        SqlTable chkTable = CawDs.getResult(query);
        if (chkTable != null && chkTable.size() > 0) {
          if (chkTable.getLong(1, "employeeId") != 0L) {
            continue;
          }
          staffId = chkTable.getLong(1, "id");

          /* load the existing staff data for update */
          CawEntityCurdAction curdEJB = null;
          try {
            curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
          } catch (NamingException e1) {
            e1.printStackTrace();
          }
          if (curdEJB != null) {
            SeReadParam staffReadParam = new SeReadParam("staff");
            staffReadParam.setEntityId(staffId);
            EntityResult staffEntityResult = curdEJB.loadEntity(staffReadParam);
            if (staffEntityResult != null && staffEntityResult.getEntity() != null) {
              staffEntity = staffEntityResult.getEntity();
              updateStaffEntity(param, staffEntity);
            }
          }
        } else {
          // Only a code that matched no row is written onto the new entity. useAccessAutoCalc
          // takes the staff module's right-rule flag when access control is defined.
          staff.setString(1, "code", code);
          AccessControl ac = AccessLib.getAccessControl("staff");
          if (ac != null) {
            staff.setValue(1, "useAccessAutoCalc", ac.isUseRightRule());
          }
        }
      }

      SeSaveParam staffSaveParam = new SeSaveParam("staff");
      staffSaveParam.setSqlEntity(staffEntity);
      staffSaveParam.setEntityId(staffId);
      // Tags the staff save's JSON parameters with source "employee", next to the staff module and
      // entity id.
      staffSaveParam.getJsonParam().put("source", "employee");
      // StaffChecker.updateStatus copies the employee as it is stored, before this save: the values taken above stay
      Map<String, Object> employeeValues = new HashMap<>();
      // Snapshots seven employee-derived fields before the staff BEFORE checkers run. After they
      // run, these values are written back, so any checker change to them is undone. For example,
      // a dept reset to the stored value goes back to the new dept.
      for (String field : new String[] {"dept", "position", "email", "sex", "birth", "mobile", "mobileCountry"}) {
        employeeValues.put(field, staffEntity.getMainData().getValue(1, field));
      }
      // Runs the staff module's BEFORE checkers on the staff save parameter. Their outcome is
      // recorded in its pass flag and message list.
      CheckerLib.runChecker(staffSaveParam, CheckType.SAVE, CheckRange.BEFORE);
      SqlTable staffMain = staffEntity.getMainData();
      employeeValues.forEach((field, value) -> staffMain.setValue(1, field, value));
      // On failure, the first staff message is prefixed with the genStaffFailReason text and a
      // <br>, marked as HTML, and returned to the employee save. If there is no message, the
      // generic genStaffFail message is returned instead.
      if (!staffSaveParam.isPass()) {
/** handle error */
        if (staffSaveParam.getMsgs().size() > 0) {

          staffSaveParam.getMsgs().get(0).setInfo(CawGlobal.getMess("ce01_core.genStaffFailReason") + "<br>" + staffSaveParam.getMsgs().get(0).getInfo());
          staffSaveParam.getMsgs().get(0).setInfo_desc(CawGlobal.getMess("ce01_core.genStaffFailReason") + "<br>" + staffSaveParam.getMsgs().get(0).getInfo_desc());
          staffSaveParam.getMsgs().get(0).setHtmlMessage(true);
          return staffSaveParam.getMsgs().get(0);
        }
        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.genStaffFail"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_core.genStaffFail"));
        return msg;
      }

      // status is not in the snapshot above, so it is copied from the employee again after the
      // checkers, overriding whatever they set.
      String status = param.getSqlEntity().getMainData().getString(1, "status");
      staffMain.setValue(1, "status", status);

      // The save uses the employee save's own connection. A negative id signals failure and stops
      // the loop with genStaffFail.
      long afterSaveStaffId = curdEao.saveEntity(staffSaveParam, conn);
      if (afterSaveStaffId < 0L) {
        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.genStaffFail"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_core.genStaffFail"));
        return msg;
      }
      // AFTER checkers run only once the save has succeeded.
      CheckerLib.runChecker(staffSaveParam, CheckType.SAVE, CheckRange.AFTER);
      // Re-reads the saved row by its new id and builds one lookup DTO from it. The same DTO is
      // cached under both "staff" and "approvedStaff".
      SqlTable staffTable = search.searchDataByCond("staff", "id = " + afterSaveStaffId);
      if (staffTable != null && staffTable.size() > 0) {
        StLookupDto dto = MacUtil.genLookupDto(false, staffTable, 1, "");
        StLookupLib.cacheDto("staff", dto);
        StLookupLib.cacheDto("approvedStaff", dto);
      }
    }
    // Still null here when every entity was saved or skipped.
    return msg;
  }

  /**
   * Runs while an employee is being deleted. It deletes each staff row whose employeeId equals the
   * deleted employee's id.
   */
  @EntityCheck(range = CheckRange.DELETEING, type = CheckType.DELETE)
  public CheckMsg deleteStaff(SeDeleteParam param, Connection conn) {

    CheckMsg msg = null;
    String moduleName = param.getModule();

    SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
    if (curdEao == null) {
      CawLog.error("SqlEntityEAOLocal is null");
      msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("SqlEntityEAOLocal is null"));
      msg.setInfo_desc(CawGlobal.getMess("SqlEntityEAOLocal is null"));
      return msg;
    }

    SeReadParam readParam = new SeReadParam(moduleName);
    readParam.setEntityId(param.getEntityId());
    long curEmpId = param.getEntityId();
    // A non-positive id has no stored staff to remove, so the check passes with null.
    if (curEmpId <= 0L) {
      return null;
    }

    List<FormatCond> appCond = new ArrayList<>();
    appCond.add(MacUtil.simpleCond("employeeId", "=", curEmpId + ""));
    // Finds linked staff through the search EJB using an employeeId equality condition. The rows
    // are read from index 1 to size.
    SqlTable staffs = MacEJBLib.getMacSearchEJB().searchData(0L, "staff", (List) null, appCond);

    if (staffs != null && staffs.size() > 0) {
      for (int i = 1; i <= staffs.size(); i++) {
        long staffId = staffs.getLong(i, "id");
        // Rows without a positive id are skipped, not treated as errors.
        if (staffId <= 0L) {
          continue;
        }

        /* Pre-checking ...*/
        SeDeleteParam deleteStaffParam = new SeDeleteParam("staff");
        deleteStaffParam.setMenuCode("staff");
        deleteStaffParam.setEntityId(staffId);
        // The delete is set to insert a mirror record. Its JSON parameters carry isFromDelEmployee
        // and source "employee".
        deleteStaffParam.setInsertMir(true);
        JSONObject deleteParamJSON = deleteStaffParam.getJsonParam();
        deleteParamJSON.put("isFromDelEmployee",true);
        deleteParamJSON.put("source","employee");

        deleteStaffParam.setJsonParam(deleteParamJSON);

        boolean status = false;
        // The entity is deleted only if the staff BEFORE checkers pass. status stays false both
        // when a checker fails and when deleteEntity returns false.
        CheckerLib.runChecker(deleteStaffParam,CheckType.DELETE,CheckRange.BEFORE);
        if (deleteStaffParam.isPass()) {
          status = curdEao.deleteEntity(deleteStaffParam, conn);
        }

        // Any failure stops at that staff and returns a message prefixed with delStaffHaveProblem.
        // It reuses the first checker message when there is one, marked as HTML, and uses the
        // plain text otherwise.
        if (status == false) {
          if (deleteStaffParam.getMsgs().size() == 0) {
            msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_core.delStaffHaveProblem"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.delStaffHaveProblem"));
            return msg;
          } else {
            msg = deleteStaffParam.getMsgs().get(0);
            msg.setInfo(CawGlobal.getMess("ce01_core.delStaffHaveProblem") + "<br>" + msg.getInfo());
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.delStaffHaveProblem") + "<br>" + msg.getInfo_desc());
            msg.setHtmlMessage(true);
            return msg;
          }
        }

        // AFTER checkers run only for staff whose delete succeeded.
        CheckerLib.runChecker(deleteStaffParam,CheckType.DELETE,CheckRange.AFTER);
      }
    }
    return null;
  }

  /**
   * Builds the code for a new staff from the employee save. For "empId" or a blank method, it uses
   * the employee's code, normalised by the staff code column's default pattern. For "sysGen", it
   * uses the staff auto-code setting. Any other method gives "", and so does a failed CRUD EJB
   * lookup or a missing employee entity or main data.
   */
  private String createStaffCode(String method, SqlEntity empEntity, SqlEntity staffEntity) {
    CawEntityCurdAction curdEJB = null;
    try {
      curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
    } catch (NamingException e1) {
      e1.printStackTrace();
    }

    if (curdEJB == null || empEntity == null) {
      return "";
    }

    SqlTable empMainData = empEntity.getMainData();

    if (empMainData == null) {
      return "";
    }

    // If the staff code column's default pattern is a TextPattern, its upper-case and trim flags
    // are applied to the employee code. For example, an employee code " ab12 " with both flags set
    // becomes "AB12".
    if (StringLib.isEmpty(method) || "empId".equals(method)) {
      String code = empMainData.getString(1, "code");
      DdTable ddTable = CawGlobal.getDDTable("staff");
      if(ddTable != null){
        Map<String, DdColumn> cols= ddTable.getColumn();
        if(cols.containsKey("code"))
        {
          DdColumn codeColumn = cols.get("code");
          if(codeColumn != null){
            String strDefPattern = codeColumn.getDefPattern();
            CawPattern codePattern =CawGlobal.getPattern(strDefPattern);
            if(codePattern!=null && codePattern instanceof TextPattern){
              if( ((TextPattern)codePattern).isUpperCase()){
                code=code.toUpperCase();
              }
              if(((TextPattern)codePattern).isTrim()){
                code=code.trim();
              }
            }
          }


        }

      }
      return code;
    } else if ("sysGen".equals(method)) {
      AutoGenCodeLocal autoGenCodeEJB = null;
      try {
        autoGenCodeEJB = JNDILocator.getInstance().lookupEJB(AutoGenCodeEJB.class, AutoGenCodeLocal.class);
      } catch (NamingException e) {
        CawLog.logException(e);
      }
      // When the AutoGenCode EJB cannot be found, this branch returns null instead of a string.
      if (autoGenCodeEJB == null) {
        return null;
      }
      GenCodeSetting gcs = autoGenCodeEJB.getGenCodeSetting("staff");
/** 1.init autoDoccodeEJB
 * 2.get template
 * 3.genCode
 * 4.getInfo */
      if (gcs == null || !gcs.isUseAutoGen()) {
        return "";
      }
      CheckMsg msg = GenCodeLib.genCode(staffEntity, gcs);

      if (msg == null || !msg.isPass()) {
        return "";
      }

      return msg.getInfo();

    }
    return "";
  }

  /**
   * Collects the staff entities linked to the employee being saved and fills each one from the
   * employee. If the CRUD EJB lookup fails, an empty list comes back before any search.
   */
  private List<SqlEntity> generateStaffEntity(SeSaveParam param) {
    long empId = param.getSqlEntity().getMainData().getLong(1, "id");
    List<Long> staffIds = new ArrayList<>();
    List<SqlEntity> staffEntities = new ArrayList<>();

    CawEntityCurdAction curdEJB = null;
    try {
      curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
    } catch (NamingException e1) {
      e1.printStackTrace();
    }

    if (curdEJB == null) {
      return new ArrayList<>();
    }

    // A nonzero employee id means the employee is already stored, so its linked staff ids are
    // fetched and duplicates dropped. The id is a long, so only digits are concatenated into the
    // SQL.
    if (empId != 0) {
      SqlTable staff = CawDs.getSqlResult("SELECT a.id FROM staff a  WHERE employeeId = " + empId + ";");
      if (staff != null && staff.size() > 0) {
        for (int i = 1; i <= staff.size(); i++) {
          long staffId = staff.getLong(i, "id");
          if (!staffIds.contains(staffId)) {
            staffIds.add(staffId);
          }
        }
      }
    }

    // A new employee, or one with no linked staff, gets exactly one new staff entity, built
    // through the staff menu. If createEntity fails, the list stays empty.
    if (staffIds.size() == 0) { // new staff
      SeCreateParam staffCreateParam = new SeCreateParam("staff");
      staffCreateParam.setMenuCode("staff");
      EntityResult staffEntityResult = curdEJB.createEntity(staffCreateParam);
      if (staffEntityResult != null && staffEntityResult.getEntity() != null) {
        staffEntities.add(staffEntityResult.getEntity());
      }

    } else {
      if (staffIds != null && staffIds.size() > 0) {
        // Each linked staff is loaded by id. Ids that fail to load are dropped, so the list can be
        // shorter than staffIds.
        for (long staffId : staffIds) {
          if (staffId > 0L) {
            SeReadParam staffReadParam = new SeReadParam("staff");
            staffReadParam.setEntityId(staffId);
            EntityResult staffEntityResult = curdEJB.loadEntity(staffReadParam);
            if (staffEntityResult == null || staffEntityResult.getEntity() == null) {
              continue;
            }
            staffEntities.add(staffEntityResult.getEntity());
          }
        }
      }
    }

    if (staffEntities != null && staffEntities.size() > 0) {
      for (SqlEntity staffEntity : staffEntities) {
        updateStaffEntity(param, staffEntity);
      }
    }

    return staffEntities;
  }

  /**
   * Copies the employee's identity, contact and organisation fields onto row 1 of the staff main
   * table. It also rebuilds the staff i18n JSON and the remark i18n JSON.
   */
  private void updateStaffEntity(SeSaveParam param, SqlEntity staffEntity) {
    SqlEntity employeeEntity = param.getSqlEntity();
    SqlTable employeeData = employeeEntity.getMainData();
    long id = employeeData.getLong(1, "id");
    long deptId = employeeData.getLong(1, "dept");
    long positionId = employeeData.getLong(1, "position");
    long lastModifyUid = employeeData.getLong(1, "lastModifyUid");
    boolean expired = employeeData.getBoolean(1, "expired");
    String name = employeeData.getString(1, "desc");
    String email = employeeData.getString(1, "email");
    String sex = employeeData.getString(1, "sex");
    Date birthday = (Date) employeeData.getObject(1, "birthday");
    String i18nJSON = employeeData.getString(1, "i18nField");
    String status = employeeData.getString(1, "status");
    String mobile = employeeData.getString(1, "mobile");
    String mobileCountry = employeeData.getString(1, "mobileCountry");

    // The dept is kept only if cnDept has a row for it. For example, a dept id of 17 with no
    // cnDept row is stored on the staff as 0.
    if (deptId != 0L) {
      SqlTable cnDept = MacEJBLib.getMacSearchEJB().searchData(0L, "cnDept", deptId);
      if (cnDept == null || cnDept.size() == 0) {
        deptId = 0L;
      }
    }

    // An employee saved without i18n data copies no translations; the staff values built below
    // start from the staff record's own old values.
    JSONObject empI18nObject = JSONObject.parseObject(i18nJSON);
    Set<Map.Entry<String, Object>> empEntrySet = empI18nObject == null ? new JSONObject().entrySet() : empI18nObject.entrySet();
    SqlTable staff = staffEntity.getMainData();
    // Both JSON objects start empty and are seeded with every key from the staff's old i18nField
    // and old remI18n.
    JSONObject staffI18nObject = new JSONObject();
    JSONObject staffRemarkI18nObject = new JSONObject();

    String oldStaffI18nJSON = staff.getString(1, "i18nField");
    String oldStaffRemarkI18nJSON = staff.getString(1, "remI18n");

    if (!StringLib.isEmpty(oldStaffI18nJSON)) {
      JSONObject oldStaffI18nObject = JSONObject.parseObject(oldStaffI18nJSON);
      Set<Map.Entry<String, Object>> oldStaffEntrySet = oldStaffI18nObject.entrySet();
      for (Map.Entry<String, Object> entry : oldStaffEntrySet) {
        String key = entry.getKey();
        if (!staffI18nObject.containsKey(key)) {
          staffI18nObject.put(key, entry.getValue());
        }
      }
    }

    if (!StringLib.isEmpty(oldStaffRemarkI18nJSON)) {
      JSONObject oldStaffRemarkI18nObject = JSONObject.parseObject(oldStaffRemarkI18nJSON);
      Set<Map.Entry<String, Object>> oldStaffRemarkEntrySet = oldStaffRemarkI18nObject.entrySet();
      for (Map.Entry<String, Object> entry : oldStaffRemarkEntrySet) {
        String key = entry.getKey();
        if (!staffRemarkI18nObject.containsKey(key)) {
          staffRemarkI18nObject.put(key, entry.getValue());
        }
      }
    }

    // Only employee i18n keys that split on "_" into exactly two parts with field "desc" are
    // copied, and each value is cast to String. For example, "desc_en" is set in the staff JSON
    // and in the staff column desc_en. "desc_zh_TW", with three parts, and "remark_en", with
    // another field, are ignored.
    for (Map.Entry<String, Object> i18nSingleItem : empEntrySet) {
      String key = i18nSingleItem.getKey();
      String value = (String) i18nSingleItem.getValue();

      String[] keySet = key.split("_");
      if (keySet.length == 2) { // 为i18n字段
        String fieldName = keySet[0];
        String lang = keySet[1];
        if (fieldName.equals("desc")) {
          staffI18nObject.put("desc" + "_" + lang, value);
          staff.setValue(1, "desc" + "_" + lang, value);
        }
      }
    }

    staff.setValue(1, "expired", expired);
    staff.setValue(1, "desc", name);
    staff.setValue(1, "staffCat", "emp");
    staff.setValue(1, "employeeId", id);
    staff.setValue(1, "email", email);
    staff.setValue(1, "dept", deptId);
    staff.setValue(1, "sex", sex);
    staff.setValue(1, "birth", birthday);
    // The revision is bumped by one each time the entity is filled from an employee.
    staff.setValue(1, "iRev", staff.getInteger(1, "iRev") + 1);
    staff.setValue(1, "lastModifyUid", lastModifyUid);
    staff.setValue(1, "position", positionId);

    staff.setValue(1, "status", status);

    // The merged JSON is written back on every fill: the old staff keys plus the employee's desc
    // translations, where the employee's value wins for any key in both.
    staff.setValue(1, "i18nField", JSON.toJSONString(staffI18nObject));
    staff.setValue(1, "mobile", mobile);
    staff.setValue(1, "mobileCountry", mobileCountry);

    // The remark sub-table "remstaff", row 1, receives the JSON built from the staff's old remI18n
    // as its i18nField.
    SqlTable staffRemark = staffEntity.getData("remstaff");
    staffRemark.setValue(1, "i18nField", JSON.toJSONString(staffRemarkI18nObject));
  }
}
