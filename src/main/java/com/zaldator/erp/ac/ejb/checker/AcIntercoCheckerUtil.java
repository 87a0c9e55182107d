/*
 * Builds, saves, deletes, voids and unvoids the linked documents that a source entity produces in
 * other business entities and modules through an AcMultiFlow setting held in cache.
 * genIntercoRecord picks the flow row matching an item number and calls optional hooks by
 * reflection on the setting's class. It then has generateIntercoEntity build the target and passes
 * it to saveIntercoRecord. generateIntercoEntity loads or creates the target, pads its rows and
 * applies the stored-procedure defaults, account mapping and next-flow link, then fixes rates and
 * domestic amounts. Save and delete both flag the request with isFromInterco and, when updateDate
 * is false, roll back the caller's connection. voidUnvoidIntercoRecord checks every linked target
 * first and changes them only after all pass.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.share.meta.acMultiFlow.AcMultiFlow;
import com.zaldator.erp.ac.share.meta.acMultiFlow.AcMultiFlowMapping;
import com.zaldator.erp.ac.share.util.AcMultiFlowUtil;
import com.zaldator.erp.ac.share.util.VoucherUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.ejb.multiflow.MultiFactoryHandler;
import com.zaldator.erp.core.ejb.multiflow.MultiFactoryUtil;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

public class AcIntercoCheckerUtil {

  /**
   * Returns the dataOption of the first acmultiflowtrans row that matches the flow id and both
   * source and target business entity and module. Table rows are 1-based. An empty string means no
   * row matched.
   */
  public static String getFlowHandingOption(long flowId, long srcBeId, String srcModule, long tarBeId, String tarModule) {
    String handingOption = "";
    SqlTable trans = CawDs
            .getResult("select dataOption from acmultiflowtrans where hId = " + flowId + " and srcBeId = " + srcBeId +
                    " and srcModule = " + sqlString(srcModule) + " and tarBeId = " + tarBeId + " and tarModule =" +
                    sqlString(tarModule));
    if (trans != null && trans.size() > 0) {
      handingOption = trans.getValueStr(1, "dataOption");
    }
    return handingOption;
  }

  /**
   * Quotes a value for inline SQL by doubling backslashes and single quotes, so O'Neil becomes
   * 'O''Neil'. A null value becomes the quoted text 'null' through String.valueOf.
   */
  private static String sqlString(String value) {
    return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
  }

  /**
   * Same as the four-argument form with updateDate true, so the connection is never rolled back.
   */
  public static CheckMsg genIntercoRecord(SqlEntity entity, Connection conn, String itemNo) {
    return genIntercoRecord(entity, conn, itemNo, true);
  }

  /**
   * Same as the four-argument form with updateDate true, so the connection is never rolled back.
   */
  public static CheckMsg delIntercoRecord(String tarModule, long tarId, Connection conn) {
    return delIntercoRecord(tarModule, tarId, conn, true);
  }

  /**
   * Voids when acAction is "void" and unvoids for any other value. Returns null when the EJB
   * lookup fails, the module is unknown, entityId is zero or less, or no flow row has a non-zero
   * tarId. If any linked document fails its check, the first failing message is returned.
   * Otherwise the result is null, and with preChecking true nothing is changed.
   */
  public static CheckMsg voidUnvoidIntercoRecord(String acAction, Date voidDate, String srcModule, long entityId,
                                                 boolean preChecking) {
    CawEntityCurdAction curdEJB = null;

    try {
      curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
    } catch (NamingException e) {
      e.printStackTrace();
    }
    if (curdEJB == null) {
      return null;
    }
    Module module = CawGlobal.getModule(srcModule);

    // 取得來源模組的 Module ID 與 Entity ID
    if (module == null || entityId <= 0) {
      return null;
    }

    // Targets that pass their check are held here, so the second loop touches none of them unless
    // every check passed.
    ArrayList<SqlEntity> entityList = new ArrayList<SqlEntity>();
    // 依模組與 Entity ID 連結關聯的 Interco 交易記錄
    SqlTable targetInterTranInfo = CawDs
            .getResult("select tarModule, tarId from " + module.getParam().get("acMultiFlowTable") +
                    " where hId = " + entityId + " and tarId != 0");
    if (targetInterTranInfo == null || targetInterTranInfo.size() <= 0) {
      return null;
    }
    for (int i = 1; i <= targetInterTranInfo.size(); ++i) {
      String tarModule = targetInterTranInfo.getString(i, "tarModule");

      SeReadParam intercoReadParam = new SeReadParam(tarModule);
      intercoReadParam.setEntityId(targetInterTranInfo.getLong(i, "tarId"));

      // 讀取 Entity
      EntityResult intercoEntityResult = curdEJB.loadEntity(intercoReadParam);
      SqlEntity intercoEntity = intercoEntityResult.getEntity();
      // Adds a Boolean isFromInterco column to the loaded main table and sets it on row 1, so the
      // flag travels with the entity into the check and the later void or unvoid call.
      SqlTable intercoMaint = intercoEntity.getMainData();
      // 加上欄位
      intercoMaint.addField(new SqlTableField("isFromInterco", Boolean.class));

      // 取得 Be ID
      long intercoBeId = intercoMaint.getLong(1, "beId");

      // 標記為 Interco 產生
      intercoMaint.setValue(1, "isFromInterco", true);

      CheckMsg msg = null;
      String message = "";
      if (acAction.equals("void")) {
        msg = VoucherUtil.preVoidVoucherChecking(CawContext.getUser().getUid(), intercoBeId, intercoEntity,
                tarModule, voidDate);
        message = CawGlobal.getMess("ce01_ac.cannotVoidInterco");
      } else {
        msg = VoucherUtil.preUnvoidVoucherChecking(intercoBeId, intercoEntity, tarModule);
        message = CawGlobal.getMess("ce01_ac.cannotUnVoidInterco");
      }
      // 當關聯的單據檢查失敗，則原單據也不可以作廢（立即丟出錯誤）
      if (!msg.isPass()) {
        // Prefixes both texts with the localized reason and a <br>, which is why the message is
        // marked as HTML.
        msg.setInfo(message + "<br>" + msg.getInfo());
        msg.setInfo_desc(message + "<br>" + msg.getInfo_desc());
        msg.setHtmlMessage(true);
        return msg;
      }

      entityList.add(intercoEntity);
    }
    // A pre-check ends here once all targets pass, so no voucher is changed.
    if (preChecking) {
      return null;
    }

    // The business entity and module are read back from each loaded entity, not from the flow
    // table.
    for (int i = 0; i < entityList.size(); i++) {
      SqlEntity intercoEntity = entityList.get(i);
      long intercoBeId = intercoEntity.getMainData().getLong(1, "beId");
      String intercoModule = intercoEntity.getModuleType();
      if (acAction.equals("void")) {
        VoucherUtil
                .voidVoucher(CawContext.getUser().getUid(), intercoBeId, intercoEntity, intercoModule, voidDate, false);
      } else {
        VoucherUtil.unVoidVoucher(CawContext.getUser().getUid(), intercoBeId, intercoEntity, intercoModule, false);
      }
    }
    return null;
  }

  /**
   * Only the first flow row whose itemNo matches is handled, and null is returned if none matches.
   * The cache key is the source and target module names joined by "^v^", so source A with target B
   * gives "A^v^B".
   */
  public static CheckMsg genIntercoRecord(SqlEntity entity, Connection conn, String itemNo, boolean updateDate) {

    // 找到對應連結帳的交易紀錄
    Module module = CawGlobal.getModule(entity.getModuleType());
    SqlTable mainData = entity.getMainData();
    SqlTable flowTable = entity.getData(module.getParam().get("acMultiFlowTable"));
    for (int i = 1; i <= flowTable.size(); ++i) {
      if (itemNo.equals(flowTable.getValueStr(i, "itemNo"))) {
        String srcModule = module.getName();
        String tarModule = flowTable.getString(i, "tarModule");
        String key = srcModule + "^v^" + tarModule;
        /*
         * 透過連回帳來源模組與目的模組組成 Key 值 ，讀取 Cache 中之 AcMultiFlow
         */
        AcMultiFlow setting = (AcMultiFlow) CawCache.getObject("ac_acMultiFlow", key);

        try {
          // getDeclaredMethod throws NoSuchMethodException instead of returning null, and it only
          // sees methods declared on that exact class. The silent catch therefore lets flows whose
          // class lacks beforeGenIntercoRecord go on. A CheckMsg returned by the hook stops
          // generation and is passed back unchanged.
          Class<?> classz = Class.forName(setting.getEjbClass());
          Object ejbClass = classz.newInstance();

          Method method = ejbClass.getClass().getDeclaredMethod("beforeGenIntercoRecord", Module.class,
                  SqlEntity.class, String.class);
          if (method != null) {
            // 確認生成之攔截
            Object result = method.invoke(ejbClass, module, entity, itemNo);
            if (result != null && result instanceof CheckMsg) {
              return (CheckMsg) result;
            }
          }
        } catch (Exception e) {
        }

        // 產生 Interco 交易的 Entity
        SqlEntity intercoEntity = generateIntercoEntity(setting, entity, flowTable.getLong(i, "flowId"),
                mainData.getLong(1, "beId"), srcModule, flowTable.getLong(i, "tarBeId"), tarModule,
                flowTable.getLong(i, "tarId"));
        // A null here means the EJB lookup, the load or the create gave no entity, and it is
        // reported as a generation failure.
        if (intercoEntity == null) {
          CheckMsg failMsg = new CheckMsg();
          failMsg.setPass(false);
          failMsg.setType(MsgType.Error);
          failMsg.setInfo_desc(CawGlobal.getMess("ce01_ac.genIntercoFail"));
          return failMsg;
        }

        try {
          // The second hook gets the target Module and the built entity before saving, and a
          // returned CheckMsg stops the save. Exceptions, including a missing method, are printed
          // and the save goes ahead.
          Class<?> classz = Class.forName(setting.getEjbClass());
          Object ejbClass = classz.newInstance();

          Method method = ejbClass.getClass()
                  .getDeclaredMethod("afterGenIntercoEntity", Module.class, SqlEntity.class, Module.class,
                          SqlEntity.class);
          if (method != null) {
            // 確認生成之攔截
            Object result = method
                    .invoke(ejbClass, module, entity, CawGlobal.getModule(tarModule), intercoEntity);
            if (result != null && result instanceof CheckMsg) {
              return (CheckMsg) result;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        SqlTable interco = intercoEntity.getMainData();
        // This is 0 for a newly created target, because generateIntercoEntity writes tarId into
        // id.
        long intercoId = interco.getLong(1, "id");

        return saveIntercoRecord(tarModule, intercoId, intercoEntity, conn, updateDate);
      }
    }
    return null;
  }

  /**
   * On success the message's JsonStr holds the saved entity id and the lookup DTO for that id is
   * removed. On failure an HTML error is assembled from the handler's messages. The missing-EAO
   * case reuses the FAILED_DELETE error code.
   */
  public static CheckMsg saveIntercoRecord(String tarModule, long tarId, SqlEntity tarEntity, Connection conn,
                                           boolean updateDate) {
    CheckMsg msg = null;

    // EJB - Sql Eao
    SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
    if (curdEao == null) {
      return CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("SqlEntityEAOLocal is null"));
    }

    SeSaveParam intercoSaveParam = new SeSaveParam(tarModule);
    intercoSaveParam.setSqlEntity(tarEntity);
    intercoSaveParam.setEntityId(tarId);
    // 標記為 Interco 產生
    intercoSaveParam.getJsonParam().put("isFromInterco", true);

    try {
      CheckResult nr = MultiFactoryHandler.updateEntity(intercoSaveParam);

      if (!nr.isPass()) {
        msg = new CheckMsg();
        msg.setPass(false);
        msg.setType(MsgType.Error);
        msg.setHtmlMessage(true);
        StringBuffer sb = new StringBuffer();
        StringBuffer tranceSb = new StringBuffer();
        // Each message's info_desc is appended with a <br>. When a message keyed core_101905
        // appears, the text gathered so far is thrown away. That message plus the field label and
        // row of each of its locators becomes the whole text, and the loop stops. For example, [A,
        // core_101905 with a locator at row 2] ends as that message followed by "<br>Label (Row
        // 2)".
        for (CheckMsg myMsg : nr.getMsgs()) {
          if (myMsg.getKey() != null && myMsg.getKey().equals("core_101905")) {
            sb = new StringBuffer();
            tranceSb = new StringBuffer();
          }
          sb.append(myMsg.getInfo_desc());
          tranceSb.append(myMsg.getTrace());
          if (myMsg.getKey() != null && myMsg.getKey().equals("core_101905")) {
            for (MsgLocator loc : myMsg.getLocators()) {
              // Locators whose table or column is missing from the data dictionary are skipped
              // quietly.
              try {
                DdTable mdTable = CawGlobal.getDDTable(loc.getTableName());
                DdColumn mdColumn = mdTable.getColumn().get(loc.getColName());
                sb.append(
                        "<br>" + CawGlobal.getMess(mdColumn.getMess()) + " (" + CawGlobal.getMess("ce01_core.attsettRow") +
                                " " + loc.getRow() + ")");
              } catch (Exception e) {
              }
            }
            break;
          }
          sb.append("<br>");
        }

        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.genIntercoFail") + "<br>" + sb.toString());
        msg.setTrace(tranceSb.toString());
      } else {
        msg = new CheckMsg();
        msg.setInfo_desc(CawGlobal.getMess("success"));
        msg.setJsonStr(nr.getEntityId() + "");
        StLookupLib.removeDto(tarModule, nr.getEntityId());
      }

      // The rollback runs after a passing or a failing save alike, and the message is returned
      // unchanged either way.
      if (!updateDate && conn != null) {
        conn.rollback();
      }
      return msg;
    } catch (Exception e) {
      // Any exception, including one from the rollback, becomes an exception message.
      return CheckMsgLib.createExcepMsg(e, "'new' fail in dataShare");
    }
  }

  /**
   * Deletes the target through MultiFactoryHandler with the menu code set to the module name and
   * insertMir on. On failure all info_desc texts are joined with no separator under a localized
   * heading.
   */
  public static CheckMsg delIntercoRecord(String tarModule, long tarId, Connection conn, boolean updateDate) {
    CheckMsg msg = null;

    // EJB - Sql Eao
    SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
    if (curdEao == null) {
      return CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("SqlEntityEAOLocal is null"));
    }

    // This runs after the EAO check, so a missing EAO is reported even when there is no target to
    // delete.
    if (tarId <= 0) {
      return null;
    }

    SeDeleteParam deleteTargetJlParam = new SeDeleteParam(tarModule);
    deleteTargetJlParam.setMenuCode(tarModule);
    deleteTargetJlParam.setEntityId(tarId);
    deleteTargetJlParam.setInsertMir(true);
    // 標記為 Interco 產生
    deleteTargetJlParam.getJsonParam().put("isFromInterco", true);
    try {
      CheckResult nr = MultiFactoryHandler.deleteEntity(deleteTargetJlParam);

      if (nr.isPass()) {
        msg = new CheckMsg();
        msg.setInfo_desc(CawGlobal.getMess("success"));
      } else {
        msg = new CheckMsg();
        msg.setPass(false);
        msg.setType(MsgType.Error);
        StringBuffer sb = new StringBuffer();
        StringBuffer tranceSb = new StringBuffer();
        for (CheckMsg myMsg : nr.getMsgs()) {
          sb.append(myMsg.getInfo_desc());
          tranceSb.append(myMsg.getTrace());
        }
        msg.setInfo_desc(
                CawGlobal.getMess("ce01_ac.delTarIntercoTranHaveProblemReasons") + "<br>" + sb.toString());
        msg.setTrace(tranceSb.toString());
        msg.setHtmlMessage(true);
      }
      if (!updateDate && conn != null) {
        conn.rollback();
      }
      return msg;
    } catch (Exception e) {
      return CheckMsgLib.createExcepMsg(e, "'new' fail in dataShare");
    }
  }

  /**
   * Returns the target entity ready to save, or null when the EJB or the entity can't be obtained.
   * Every flow mapping is expected to name tables that exist in both entities.
   */
  private static SqlEntity generateIntercoEntity(AcMultiFlow setting, SqlEntity entity, long flowId, long srcBeId,
                                                 String srcModule, long tarBeId, String tarModule, long tarId) {

    CawEntityCurdAction curdEJB = null;

    try {
      curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
    } catch (NamingException e) {
      e.printStackTrace();
    }
    if (curdEJB == null) {
      return null;
    }

    SqlEntity intercoEntity = null;
    // A positive tarId reloads the existing target, so regenerating updates it instead of creating
    // a second document.
    if (tarId > 0) {
      SeReadParam intercoReadParam = new SeReadParam(tarModule);
      intercoReadParam.setEntityId(tarId);
      // 讀取 Entity
      EntityResult intercoEntityResult = curdEJB.loadEntity(intercoReadParam);
      intercoEntity = intercoEntityResult.getEntity();
    } else {
      // 產生單據
      SeCreateParam intercoCreateParam = new SeCreateParam(tarModule);
      intercoCreateParam.setMenuCode(tarModule);
      EntityResult intercoEntityResult = curdEJB.createEntity(intercoCreateParam);
      intercoEntity = intercoEntityResult.getEntity();
    }

    if (intercoEntity == null) {
      return null;
    }

    SqlTable genMainData = intercoEntity.getMainData();
    // 依來源資料表補足目標資料表的行次， key: mapping target value:src
    HashMap<String, String> tableMap = new HashMap<String, String>();
    // Pads each target table up to the source row count but never removes rows. A source with 3
    // rows and a target with 1 gets 2 added. tableMap records which source table feeds each target
    // table.
    for (AcMultiFlowMapping mapping : setting.getMappingList()) {
      SqlTable srcTable = entity.getData(mapping.getSrcTableName());
      SqlTable tarTable = intercoEntity.getData(mapping.getTarTableName());
      for (int i = tarTable.size() + 1; i <= srcTable.size(); ++i) {
        tarTable.addRow();
      }
      tableMap.put(mapping.getTarTableName(), mapping.getSrcTableName());
    }

    // 讀取自訂設定

    List<SqlTable> results = CawDs.getResults(
            "Call get_acMultiFlow(" + flowId + ", " + srcBeId + ", " + sqlString(srcModule) + ", " + tarBeId + ", " +
                    sqlString(tarModule) + ")");
    // Result set 0 holds default values and formulas, set 1 holds account mappings, and an
    // optional set 2 holds the next flow step. With fewer than two sets, all of this is skipped,
    // including chaining.
    if (results != null && results.size() >= 2) {
      // 給預設數值
      SqlTable fieldTable = results.get(0);
      // 科目轉換
      SqlTable fieldmap = results.get(1);
      //目標單據欄位名稱 對 依賴欄位名稱 MAP table
      Map<String, String> remLookupMap = AcMultiFlowUtil.getRemLookupMap();
      //收集有設定的目標欄位名稱
      HashSet<String> fieldSet = new HashSet<String>();
      // Each fieldName has the form table.field, so "tbl.col" gives the table tbl and the column
      // col. Every name is kept in fieldSet so the account mapping below won't overwrite it.
      if (fieldTable != null && fieldTable.size() > 0) {
        //表格欄位中欄位預設值的處理
        for (int i = 1; i <= fieldTable.size(); ++i) {
          //取得目標tableField
          fieldSet.add(fieldTable.getValueStr(i, "fieldName"));
          //目標表名稱
          String mapTable = fieldTable.getValueStr(i, "fieldName").split("\\.")[0];
          //目標欄位名稱
          String mapField = fieldTable.getValueStr(i, "fieldName").split("\\.")[1];
          //目標行次表達式欄位與依賴欄位名稱
          String remLookupType = ConvertLib.toString(remLookupMap.get(fieldTable.getValueStr(i, "fieldName")));
          //取得目標欄位預設值
          String defValue = fieldTable.getValueStr(i, "defValue");
          String defFormula = fieldTable.getValueStr(i, "defFormula");
          //取得 對應來源資料表
          String srcTable = tableMap.get(mapTable);
          // The formula gets the source main data and the source table mapped onto this target
          // table through tableMap.
          MultiFactoryUtil.setMultiFlowFormulaValue(intercoEntity.getData(mapTable), mapField, defValue, defFormula,
                  entity.getMainData(), entity.getMainTableName(), entity.getData(srcTable), srcTable, mapTable,
                  remLookupType, tarBeId);

        }
      }

      // 加上科目對應值
      if (fieldmap != null && fieldmap.size() > 0) {
        // For each non-system, non-built-in target column not already set by a default, if the
        // source column refers to the account module, each target row i takes tarAccId from the
        // fieldmap row whose srcAccId equals source row i's value. If source row 2 holds 501 and
        // fieldmap has (501, 702), target row 2 gets 702. Rows with no match keep their value.
        for (AcMultiFlowMapping mapping : setting.getMappingList()) {
          // 取得來源單據的表資料
          SqlTable srcTable = entity.getData(mapping.getSrcTableName());
          SqlTable tarTable = intercoEntity.getData(mapping.getTarTableName());
          DdTable ddTable = CawGlobal.getDDTable(mapping.getTarTableName());
          for (DdColumn col : ddTable.getColumn().values()) {
            if (!col.isSys() && !col.isBuildin()) {
              // 已由表達式設定的欄位不再處理
              if (fieldSet.contains(mapping.getTarTableName() + "." + col.getName())) {
                continue;
              }
              String refModule = MultiFactoryUtil
                      .getMultiFlowRefModule(mapping.getSrcTableName(), col.getName());
              if (refModule.equals("account")) {
                for (int i = 1; i <= tarTable.size(); ++i) {
                  int index = MacSqlTableLib
                          .seek(fieldmap, new String[]{"srcAccId"}, srcTable, new String[]{col.getName()}, i);
                  if (index > 0) {
                    tarTable.setValue(i, col.getName(), fieldmap.getLong(index, "tarAccId"));
                  }
                }
              }
            }
          }
        }
      }

      // 接續流環
      if (results.size() >= 3) {
        // Replaces the target's flow table with one row from the first next-flow record, with
        // tarId 0 and an empty status, so the target carries a pending link to the next step.
        SqlTable nextFlow = results.get(2);
        if (nextFlow != null && nextFlow.size() > 0) {
          Module module = CawGlobal.getModule(tarModule);
          if (module != null) {
            SqlTable intercoFlowTable = intercoEntity.getData(module.getParam().get("acMultiFlowTable"));
            if (intercoFlowTable != null) {
              intercoFlowTable.clear();
              int rec = intercoFlowTable.addRow();
              intercoFlowTable.setValue(rec, "flowId", nextFlow.getValue(1, "flowId"));
              intercoFlowTable.setValue(rec, "tarBeId", nextFlow.getValue(1, "tarBeId"));
              intercoFlowTable.setValue(rec, "tarModule", nextFlow.getValue(1, "tarModule"));
              intercoFlowTable.setValue(rec, "tarId", 0);
              intercoFlowTable.setValue(rec, "status", "");
            }
          }

        }
      }
    }

    // The number of decimal places used to round domAmt below.
    int amtDeci = MacUtil.getAmtDecimal(tarBeId);
    // 取得目標地帶的本位幣資訊
    long domCurId = MacUtil.getDomCurId(tarBeId);

    // 指定該單據 ID (新單據為 0)
    genMainData.setValue(1, "id", tarId);
    // Forces the target business entity over any default, and records the source flow, business
    // entity, module and id on the target.
    genMainData.setValue(1, "beId", tarBeId);
    // 記錄流環資訊
    genMainData.setValue(1, "multiFlowFlowId", flowId);
    genMainData.setValue(1, "multiFlowSrcBeId", srcBeId);
    genMainData.setValue(1, "multiFlowSrcModule", srcModule);
    genMainData.setValue(1, "multiFlowSrcId", entity.getMainData().getLong(1, "id"));
    // 特殊欄位：若有特殊的欄位需處理
    if (genMainData.isFieldExist("AIType") && genMainData.isFieldExist("AIId")) {
      // The first positive id wins, checked in the order customer, vendor, staff, department,
      // virtual department. With aiCusId 0 and aiVenId 15 the result is AIType "ven" and AIId 15.
      // If none is positive, both fields are left as they were.
      if (genMainData.getLong(1, "aiCusId") > 0) {
        genMainData.setValue(1, "AIType", "cus");
        genMainData.setValue(1, "AIId", genMainData.getLong(1, "aiCusId"));
      } else if (genMainData.getLong(1, "aiVenId") > 0) {
        genMainData.setValue(1, "AIType", "ven");
        genMainData.setValue(1, "AIId", genMainData.getLong(1, "aiVenId"));
      } else if (genMainData.getLong(1, "aiStaffId") > 0) {
        genMainData.setValue(1, "AIType", "staff");
        genMainData.setValue(1, "AIId", genMainData.getLong(1, "aiStaffId"));
      } else if (genMainData.getLong(1, "aiCnDeptId") > 0) {
        genMainData.setValue(1, "AIType", "dept");
        genMainData.setValue(1, "AIId", genMainData.getLong(1, "aiCnDeptId"));
      } else if (genMainData.getLong(1, "aiVirDeptId") > 0) {
        genMainData.setValue(1, "AIType", "virDept");
        genMainData.setValue(1, "AIId", genMainData.getLong(1, "aiVirDeptId"));
      }
    }
    for (AcMultiFlowMapping mapping : setting.getMappingList()) {
      SqlTable tarTable = intercoEntity.getData(mapping.getTarTableName());
      for (int i = 1; i <= tarTable.size(); ++i) {
        // 目標地帶未啟用虛擬部門時清空
        if (tarTable.isFieldExist("virDeptId") && !VirDeptUtil.enableVirDept(tarBeId)) {
          tarTable.setValue(i, "virDeptId", 0L);
        }
        // 處理匯率(區別是內幣、外幣提供不同計算方式)
        // 判斷該行是否有 curId
        if (tarTable.isFieldExist("curId") && tarTable.isFieldExist("rate")) {
          // The rate date is the row's tDate, else the main tDate, else today. The domestic
          // currency gets rate 1. Other currencies take openRate for that date, and if no rate is
          // found the row keeps its current rate.
          long curId = tarTable.getLong(i, "curId");
          Date tDate = DateLib.getCurDate();
          if (tarTable.isFieldExist("tDate") && !DateLib.isEmptyDate((Date) tarTable.getValue(i, "tDate"))) {
            // 如果該單據表有取到日期，那就要用這個單據表裡的日期抓匯率
            tDate = (Date) tarTable.getValue(i, "tDate");
          } else if (genMainData.isFieldExist("tDate") && !DateLib.isEmptyDate((Date) genMainData.getValue(1, "tDate"))) {
            // 如果該單據主檔有取到日期，那就要用這個主檔的日期抓匯率
            tDate = (Date) genMainData.getValue(1, "tDate");
          }
          if (domCurId == curId) {
            tarTable.setValue(i, "rate", 1);
          } else {
            // 外幣：抓匯率
            SqlTable rateInfo = MacEJBLib.getQueryEJB().getRate(CawContext.getUser().getUid(), curId,
                    domCurId, DateLib.dateToString(tDate));
            if (rateInfo != null && rateInfo.size() > 0) {
              tarTable.setValue(i, "rate", rateInfo.getValue(1, "openRate"));
            }
          }
        }
        // 處理本位幣金額
        if (tarTable.isFieldExist("domAmt") && tarTable.isFieldExist("amt")) {
          // domAmt is amt times rate, rounded to amtDeci places, so 100 at 31.456 with 2 places
          // gives 3145.6. When the row has no rate column, the main table's rate is used instead.
          double rate = tarTable.getDouble(i, "rate");
          if (!tarTable.isFieldExist("rate") && genMainData.isFieldExist("rate")) {
            rate = genMainData.getDouble(1, "rate");
          }
          double domAmt = MathLib.round(tarTable.getDouble(i, "amt") * rate, amtDeci);
          tarTable.setValue(i, "domAmt", domAmt);
        }
      }
    }
    return intercoEntity;
  }
}
