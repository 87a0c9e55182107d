/*
 * Generates or updates a record in a target module from a source record, following the multi-flow
 * settings stored on the source, and deletes such a record on undo. genMultiFlowModule reads the
 * setting rows that match an action item and loads the flow's four setting tables. It creates the
 * flow's handler classes by reflection into one shared map, then fills a new or reloaded target
 * entity through handlerTableFieldMapping and handlerFieldMapping. It then runs the flow's main
 * handler and saves through handlerEntitySave and updateEntity. A new record that fails to save is
 * removed through handlerEntityDelete and deleteEntity. The class keeps no state, so every step
 * passes the entities, settings and handler map as parameters.
 */
package com.zaldator.erp.core.ejb.multiflow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.CheckerLib;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.AccessLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.RestFulLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.localinterface.general.WfLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.TextPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.interfaces.MultiFlowHandler;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlow;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlowFunction;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlowFunctionField;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlowMapping;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlowOption;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MultiFlowUtil;
import com.zaldator.logging.CawLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

/**
 * Holds only static methods, and no method keeps data between calls.
 */
public class MultiFactoryHandler {

  //撤回
  public static CheckMsg undonMultiFlowModule(String moduleName, long tarId) {
    CheckMsg msg = null;
    if (StringLib.isEmpty(moduleName)) {
      return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "moduleName == null");
    }
    Module module = CawGlobal.getModule(moduleName);
    if (module == null) {
      return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "module == null");
    }

    if (!module.getParam().containsKey("multiFlowTable")) {
      return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "multiFlowTable == null");
    }

    msg = handlerEntityDelete(moduleName, tarId);
    return msg;
  }

  //自动生成
  public static CheckMsg genMultiFlowModule(SqlEntity srcEntity, String actionItemNo) {
    CheckMsg msg = null;

    if (StringLib.isEmpty(actionItemNo)) {
      return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "actionItemNo == null");
    }
    Module module = CawGlobal.getModule(srcEntity.getModuleType());
    if (module == null) {
      return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "module == null");
    }

    if (!module.getParam().containsKey("multiFlowTable")) {
      return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "multiFlowTable == null");
    }

    SqlTable basicSetting = srcEntity.getData(module.getParam().get("multiFlowTable"));
    // A source with no multi-flow rows cannot generate anything, so this returns the empty-data
    // error rather than null.
    if (basicSetting == null || basicSetting.size() == 0) {
      return CheckMsgLib.createMsg(CoreError.MULTIFLOW_GENDATA_EMPTY);
    }
    // SqlTable rows are addressed from 1 to size() here and throughout this class.
    for (int i = 1; i <= basicSetting.size(); i++) {
      long flowId = basicSetting.getLong(i, "flowId");
      String itemNo = basicSetting.getValueStr(i, "itemNo");

      if (!itemNo.equals(actionItemNo)) {
        continue;
      }
      long tarBeId = basicSetting.getLong(i, "tarBeId");
      String tarModule = basicSetting.getValueStr(i, "tarModule");
      long srcBeId = srcEntity.getMainData().getLong(1, "beId");
      String srcModule = module.getName();
      long tarId = basicSetting.getLong(i, "tarId");
      double basicPercent = basicSetting.getValueNum(i, "percent");
      // The percent is stored as a whole percentage and turned into a fraction rounded to two
      // places, e.g. 35 becomes 0.35 and 40 becomes 0.4. The fraction is later passed to the
      // mapping handlers.
      basicPercent = MathLib.round(basicPercent / 100, 2);

      // Index 1 of the setting list is read as the business-entity table, index 2 as the transfer
      // table and index 3 as the field table. A setting list of any other size makes the row be
      // skipped without a message.
      List<SqlTable> setting = MultiFlowUtil.getFlowSetting(flowId);
      if (setting == null || setting.size() != 4) {
        //wrong setting
        continue;
      }

      // The flow definition is keyed by source module type and target module joined with the ^v^
      // separator. The same separator joins table names in mapping and option keys below.
      MultiFlow flow = MultiFlowUtil.getFlow(srcEntity.getModuleType() + "^v^" + tarModule);


      // The flow's main class is built with its no-argument constructor. It is cast to
      // MultiFlowHandler and run only after all field mapping is done.
      Object ejbClass = null;
      try {
        Class classz = Class.forName(flow.getEjbClass());
        ejbClass = classz.newInstance();
        if (ejbClass == null) {
          //ejbClass没有找到
          return CheckMsgLib.createMsg(CoreError.MULTIFLOW_GENDATA_EJBCLASS);
        }
      } catch (Exception e) {
        CawLog.error(" handlerTableFieldMapping:" + e.getMessage());
        return CheckMsgLib.createMsg(CoreError.MULTIFLOW_GENDATA_EJBCLASS);
      }

      // The map is keyed by class name, so each handler class is created once per setting row.
      // Function and mapping handlers that name the same class share one instance, and
      // handlerFieldMapping takes its instances from this map.
      Map<String, Object> ejbClassMap = new HashMap<>();
      ejbClassMap.put(flow.getEjbClass(), ejbClass);


      // Creates every class named by the flow's function list. A class that cannot be loaded or
      // built stops the whole call with the ejb-class error.
      for (MultiFlowFunction func : flow.getFuncList()) {
        if (!ejbClassMap.containsKey(func.getHandlerClass())) {
          Object funcClass = null;
          try {
            Class classz = Class.forName(func.getHandlerClass());
            funcClass = classz.newInstance();
            if (funcClass == null) {
              return CheckMsgLib.createMsg(CoreError.MULTIFLOW_GENDATA_EJBCLASS);
            } else {
              ejbClassMap.put(func.getHandlerClass(), funcClass);
            }
          } catch (Exception e) {
            CawLog.error(" handlerTableFieldMapping:" + e.getMessage());
            return CheckMsgLib.createMsg(CoreError.MULTIFLOW_GENDATA_EJBCLASS);
          }

        }
      }


      // Creates the classes of the per-table mapping handlers, which are called later with the
      // percent fraction.
      for (MultiFlowMapping mapping : flow.getMappingList()) {
        for (MultiFlowFunction func : mapping.getHandlers()) {
          if (!ejbClassMap.containsKey(func.getHandlerClass())) {
            Object funcClass = null;
            try {
              Class classz = Class.forName(func.getHandlerClass());
              funcClass = classz.newInstance();
              if (funcClass == null) {
                return CheckMsgLib.createMsg(CoreError.MULTIFLOW_GENDATA_EJBCLASS);
              } else {
                ejbClassMap.put(func.getHandlerClass(), funcClass);
              }
            } catch (Exception e) {
              CawLog.error(" handlerTableFieldMapping:" + e.getMessage());
              return CheckMsgLib.createMsg(CoreError.MULTIFLOW_GENDATA_EJBCLASS);
            }

          }
        }
      }

      Module newModule = CawGlobal.getModule(tarModule);
      if (newModule == null) {
        return CheckMsgLib.createMsg(CoreError.MULTIFLOW_GENDATA_EMPTY);
      }

      // Transfer table, one row per source/target module and business-entity pair.
      SqlTable multiflowtrans = setting.get(2);

      String transKey = "";
      String tarViewCode = "";
      boolean checkBsRule = true;
      boolean checkUserRight = false;
      long createUid = 0;
      int rec = 1;
      // The first transfer row matching both modules and both business entities supplies the
      // footer key, view code, checks and creating user. If none matches, the defaults stay in
      // force: an empty footer key, an empty view code, business-rule checking on, the user-right
      // check off and uid 0.
      for (rec = 1; rec <= multiflowtrans.size(); rec++) {
        if (multiflowtrans.getValueStr(rec, "tarModule").equals(tarModule) &&
            multiflowtrans.getValueStr(rec, "srcModule").equals(srcModule) &&
            multiflowtrans.getLong(rec, "tarBeId") == tarBeId &&
            multiflowtrans.getLong(rec, "srcBeId") == srcBeId) {
          transKey = multiflowtrans.getValueStr(rec, "footerKey");
          tarViewCode = multiflowtrans.getValueStr(rec, "tarViewCode");
          checkBsRule = multiflowtrans.getBoolean(rec, "checkBsRule");
          checkUserRight = multiflowtrans.getBoolean(rec, "checkUserRight");
          createUid = multiflowtrans.getLong(rec, "tarUid");
          break;
        }
      }
      // A final copy is needed because the anonymous append class below captures it.
      final String fieldKey = transKey;
      SqlTable multiflowfield = setting.get(3);
      SqlTable tempFieldTable = multiflowfield.genEmptyTable();
      // Copies into tempFieldTable only the field-table rows whose footerKey equals the selected
      // transfer footer key. incRow is the source row that the append is testing.
      ITableAppend fieldAppend = (new TableAppendAuto(tempFieldTable, multiflowfield) {
        public boolean condition() {
          return multiflowfield.getValueStr(incRow, "footerKey").equals(fieldKey);
        }
      });
      fieldAppend.action();

      // Reduces the chosen field rows to distinct target/source table pairs, which drive the
      // per-table loop in handlerTableFieldMapping.
      SqlTable tempTable = MacSqlTableLib
          .selectDistinctTable(tempFieldTable, (new String[] {"tarTableName", "srcTableName"}));
      tempTable.addField(new SqlTableField("sortOrder", Integer.class));

      // Each pair gets, as sortOrder, the position of its mapping in the flow's mapping list, so
      // tables are filled in the flow's order. indexOf gives -1 when the looked-up mapping is not
      // in the list.
      for (rec = 1; rec <= tempTable.size(); rec++) {
        String key = tempTable.getValueStr(rec, "srcTableName") + "^v^" +
            tempTable.getValueStr(rec, "tarTableName");

        int index = flow.getMappingList().indexOf(flow.getMapping(key));
        tempTable.setValue(rec, "sortOrder", index);
      }
      MacSqlTableLib.changeOrder(tempTable, "sortOrder");

      // Field rows are ordered by autoMapping and then itemNo, with one order flag per column.
      // handlerFieldMapping visits field rows in this order.
      String[] fieldList = {"autoMapping", "itemNo"};
      Boolean[] orderList = {false, true};
      MacSqlTableLib.changeOrder(tempFieldTable, fieldList, orderList);


      SqlEntity tarEntity = null;
      long flowTypeId = 0;
      // A tarId of 0 means a new target: a blank structure is created and flowTypeId is taken from
      // the first business-entity row whose flowBeId equals the target business entity.
      if (tarId == 0) {
        tarEntity = getStru(tarModule);
        if (tarEntity == null) {
          return CheckMsgLib.createMsg(CoreError.MULTIFLOW_GENDATA_EMPTY);
        }


        SqlTable multiflowbe = setting.get(1);
        for (rec = 1; rec <= multiflowbe.size(); rec++) {
          if (multiflowbe.getLong(rec, "flowBeId") == tarBeId) {
            flowTypeId = multiflowbe.getLong(rec, "flowTypeId");
            break;
          }
        }

        // Transfer rows in which the target module is itself the source for this business entity
        // are copied into the new record's own multiFlowTable. This presets the next step of the
        // chain with flowId, target business entity, target module and percent.
        if (newModule.getParam().containsKey("multiFlowTable")) {
          SqlTable flowTable = tarEntity
              .getData(newModule.getParam().get("multiFlowTable"));
          for (rec = 1; rec <= multiflowtrans.size(); rec++) {
            if (multiflowtrans.getValueStr(rec, "srcModule").equals(tarModule) &&
                multiflowtrans.getLong(rec, "srcBeId") == tarBeId) {
              flowTable.addRow();
              flowTable.setValue(flowTable.size(), "flowId", flowId);
              flowTable.setValue(flowTable.size(), "tarBeId", multiflowtrans.getLong(rec, "tarBeId"));
              flowTable.setValue(flowTable.size(), "tarModule", multiflowtrans
                  .getValueStr(rec, "tarModule"));
              flowTable.setValue(flowTable.size(), "percent", multiflowtrans.getValue(rec,
                  "percent"));
            }
          }
        }

      } else {
        // An existing target is reloaded and keeps its own flowTypeId. Its footer, lot-number and
        // discount tables and every table named in the semicolon-separated
        // multiFlowSyncResetTableList are cleared, so the mapping rebuilds them from the source
        // rows instead of adding rows after the old ones.
        tarEntity = readModule(tarModule, tarId);
        if (tarEntity == null) {
          return CheckMsgLib.createMsg(CoreError.MULTIFLOW_GENDATA_EMPTY);
        }
        flowTypeId = tarEntity.getMainData().getLong(1, "flowTypeId");
        SqlTable footerTable = tarEntity.getData(newModule.getParam().get("mainFooter"));
        if (footerTable != null && footerTable.size() > 0) {
          footerTable.clear();
        }

        SqlTable lotnoTable = tarEntity.getData(newModule.getParam().get("mainLotno"));
        if (lotnoTable != null && lotnoTable.size() > 0) {
          lotnoTable.clear();
        }

        SqlTable discTable = tarEntity.getData(newModule.getParam().get("mainDisc"));
        if (discTable != null && discTable.size() > 0) {
          discTable.clear();
        }

        String tables = ConvertLib
            .toString(newModule.getParam().get("multiFlowSyncResetTableList"));
        if (!StringLib.isEmpty(tables)) {
          String[] tableList = tables.split(";");
          for (String tableName : tableList) {
            SqlTable tableData = tarEntity.getData(tableName);
            if (tableData != null && tableData.size() > 0) {
              tableData.clear();
            }
          }
        }
      }

      // Collects messages raised during mapping that do not stop it, such as zero quantities. Only
      // the first one is returned.
      List<CheckMsg> fieldMapMsgs = ListLib.newList();
      boolean status = handlerTableFieldMapping(tarViewCode, tarBeId,
          flowId, flowTypeId, srcEntity, tarEntity, tempTable, tempFieldTable, flow, basicPercent,
          ejbClassMap, fieldMapMsgs);
      if (!status) {
        return CheckMsgLib.createMsg(CoreError.MULTIFLOW_GENDATA_MAPPINGERROR);
      } else {
        if (fieldMapMsgs.size() > 0) {
          return fieldMapMsgs.get(0);
        }
      }

      // The main handler runs after the target is filled, so it sees the mapped data. A message
      // that does not pass stops the call before the save.
      CheckMsg handlerMsg = ((MultiFlowHandler)ejbClass).run(srcEntity, tarEntity);
      if (handlerMsg != null && !handlerMsg.isPass()) {
        return handlerMsg;
      }

      msg = handlerEntitySave(checkBsRule, checkUserRight, createUid, flow, tempFieldTable,
          srcEntity, tarEntity);
    }


    return msg;
  }


  //读取一条Entity
  public static SqlEntity readModule(String moduleName, long tranId) {

    CawEntityCurdAction curdEJB = null;
    try {
      curdEJB = JNDILocator.getInstance()
          .lookupEJB(CawEntityCurdAction.class);
    } catch (Exception e) {
      CawLog.logException(e);
    }
    if (curdEJB == null) {
      return null;
    }

    SeReadParam readParam = new SeReadParam(moduleName);
    readParam.setEntityId(tranId);
    EntityResult cr = (curdEJB.loadEntity(readParam));
    if (!cr.isPass()) {
      return null;
    }

    return cr.getEntity();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static SqlEntity getStru(String moduleName) {

    CawEntityCurdAction curdEJB = null;
    try {
      curdEJB = JNDILocator.getInstance()
          .lookupEJB(CawEntityCurdAction.class);
    } catch (Exception e) {
      CawLog.logException(e);
    }
    if (curdEJB == null) {
      return null;
    }

    SeCreateParam param = new SeCreateParam(moduleName);
    param.setMenuCode(moduleName);
    EntityResult cr = (curdEJB.createEntity(param));
    if (!cr.isPass()) {
      return null;
    }

    return cr.getEntity();
  }


  @SuppressWarnings({"unchecked", "rawtypes"})
  private static boolean handlerTableFieldMapping(String tarViewCode,
      long tarBeId, long flowId, long flowTypeId, SqlEntity srcEntity, SqlEntity tarEntity,
      SqlTable multiflowtable, SqlTable multiflowfield, MultiFlow flow, double percent,
      Map<String, Object> ejbClassMap, List<CheckMsg> fieldMapMsgs) {

    // Maps source^v^target table key to the list of field-row indexes, in the order the field rows
    // were sorted.
    Map<String, List<Integer>> fieldMap = new HashMap<>();

    for (int rec = 1; rec <= multiflowfield.size(); rec++) {
      String tarTableName = multiflowfield.getValueStr(rec, "tarTableName");
      String srcTableName = multiflowfield.getValueStr(rec, "srcTableName");
      String tableKey = srcTableName + "^v^" + tarTableName;
      List<Integer> fieldList = fieldMap.get(tableKey);

      if (fieldList == null) {
        fieldList = new ArrayList<>();
      }

      fieldList.add(rec);
      fieldMap.put(tableKey, fieldList);
    }


    for (int rec = 1; rec <= multiflowtable.size(); rec++) {

      String tarTableName = multiflowtable.getValueStr(rec, "tarTableName");
      String srcTableName = multiflowtable.getValueStr(rec, "srcTableName");

      SqlTable tarTable = tarEntity.getData(tarTableName);
      SqlTable srcTable = srcEntity.getData(srcTableName);
      DdTable dTable = CawGlobal.getDDTable(tarTableName);


      int srcSize = srcTable.size();
      int tarSize = tarTable.size();

      // A source table with no rows leaves the target table of that pair untouched, and no field
      // mapping runs for it.
      if (srcSize == 0) {

      } else {
        // Target rows are only ever added, up to the source row count, so rows are matched by
        // index. With 3 source rows and 1 target row, 2 rows are added; extra target rows are
        // kept.
        if (tarSize < srcSize) {
          while (tarTable.size() < srcTable.size()) {
            tarTable.addRow();

            if (dTable != null) {
              // Each added row gets the data-dictionary default of every column that has one.
              for (String fieldName : dTable.getColumn().keySet()) {
                DdColumn col = dTable.getColumn().get(fieldName);
                if (col == null || StringLib.isEmpty(col.getDefValue())) {
                  continue;
                }

                // Non-date defaults are stored as text. A date or datetime default of now(), in
                // any case, gives the current date. Any other date default is parsed with the
                // yyyyMMdd pattern, and one that cannot be parsed gives the empty time value.
                if (!col.getType().equals("date") && !col.getType().equals("datetime")) {
                  tarTable.setValue(tarTable.size(), fieldName, col.getDefValue());
                } else {
                  if (col.getDefValue().toLowerCase().equals("now()")) {
                    tarTable.setValue(tarTable.size(), fieldName, DateLib.getCurDate());
                  } else {
                    Date formatDate = DateFormatLib.createDate(col.getDefValue(), "yyyyMMdd");
                    if (formatDate != null) {
                      tarTable.setValue(tarTable.size(), fieldName, formatDate);
                    } else {
                      tarTable.setValue(tarTable.size(), fieldName, DateLib.getEmptyTime());
                    }
                  }

                }
              }
            }
          }
        }

        // The field-row list for this pair is looked up by the mapping's own key.
        MultiFlowMapping mapping = flow.getMapping(srcTableName + "^v^" + tarTableName);


        boolean status = handlerFieldMapping(tarBeId, tarEntity, tarTableName, srcEntity,
            srcTableName, multiflowfield, fieldMap.get(mapping.getKey()), percent,
            flow, mapping, ejbClassMap, fieldMapMsgs);
        if (!status) {
          return false;
        }

        // The header values are written only on row 1 of the main table. They record business
        // entity, view code, flow type, flow id and the source's business entity, module and id,
        // which handlerEntitySave later reads back into its error JSON.
        if (tarEntity.getMainTableName().equals(tarTableName)) {
          tarTable.setValue(1, "beId", tarBeId);
          tarTable.setValue(1, "viewCode", tarViewCode);
          tarTable.setValue(1, "flowTypeId", flowTypeId);
          tarTable.setValue(1, "multiFlowFlowId", flowId);
          tarTable.setValue(1, "multiFlowSrcBeId", srcEntity.getMainData().getValue(1, "beId"));
          tarTable.setValue(1, "multiFlowSrcModule", srcEntity.getModuleType());
          tarTable.setValue(1, "multiFlowSrcId", srcEntity.getMainData().getValue(1, "id"));
        }

      }


    }

    return true;

  }

  //单个表字段的mapping
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static boolean handlerFieldMapping(long tarBeId, SqlEntity tarEntity,
      String tarTableName, SqlEntity srcEntity, String srcTableName, SqlTable multiflowfield,
      List<Integer> fieldList, double percent, MultiFlow flow, MultiFlowMapping mapping,
      Map<String, Object> ejbClassMap, List<CheckMsg> fieldMapMsgs) {

    long srcBeId = srcEntity.getMainData().getLong(1, "beId");

    SqlTable tarTable = tarEntity.getData(tarTableName);
    SqlTable srcTable = srcEntity.getData(srcTableName);

    // Starts with every date and datetime column of the target. A column is removed once a
    // mapping, handler or formula sets it, and the rest get dictionary defaults near the end.
    List<String> dateField = new ArrayList<>();
    for (SqlTableField field : tarTable.getFields()) {
      if (!field.getClassType().equals(SqlClassType.Date) && !field.getClassType()
          .equals(SqlClassType.DateTime)) {
        continue;
      }
      dateField.add(field.getName());
    }
    // These fields are copied row by row, by the same row index, and only when both tables have
    // the column.
    String[] sysField = {"itemNo", "footerKey", "ndFooterKey", "rdFooterKey"};
    for (int rec = 1; rec <= tarTable.size(); rec++) {
      for (String fieldName : sysField) {
        if (!tarTable.isFieldExist(fieldName) || !srcTable.isFieldExist(fieldName)) {
          continue;
        }
        tarTable.setValue(rec, fieldName, srcTable.getValue(rec, fieldName));
      }
    }

    List<Integer> formulaList = new ArrayList<>();

    for (Integer index : fieldList) {
      boolean autoMapping = multiflowfield.getBoolean(index, "autoMapping");
      String defValue = multiflowfield.getValueStr(index, "defValue");
      String optionItem = multiflowfield.getValueStr(index, "optionItem");
      String defFormula = multiflowfield.getValueStr(index, "defFormula");

      // A row with no automatic mapping, default or option only matters if it has a formula.
      // Formula rows are deferred to the formula pass so that they run after the direct and
      // handler mappings.
      if (!autoMapping && StringLib.isEmpty(defValue) && StringLib.isEmpty(optionItem)) {

        if (!StringLib.isEmpty(defFormula)) {
          formulaList.add(index);
        }
        continue;
      }
      String tarFieldName = multiflowfield.getValueStr(index, "tarFieldName");
      // A target column that does not exist skips the row without error.
      if (!tarTable.isFieldExist(tarFieldName)) {
        continue;
      }

      // Removed from the date list even when only a default or option applies.
      dateField.remove(tarFieldName);
      String srcFieldName = multiflowfield.getValueStr(index, "srcFieldName");

      for (int rec = 1; rec <= tarTable.size(); rec++) {
        // The value starts empty, so when automatic mapping is off or the source column is
        // missing, the default check below still applies.
        Object value = "";
        if (autoMapping) {
          if (!StringLib.isEmpty(srcFieldName) && srcTable.isFieldExist(srcFieldName)) {
            value = srcTable.getValue(rec, srcFieldName);
            // The source value is translated for the target business entity by MultiFactoryUtil
            // before it is written.
            value = MultiFactoryUtil.getMultiFlowRefValue(srcBeId, tarBeId, value, srcTableName,
                srcFieldName);//refValue
            tarTable.setValue(rec, tarFieldName, value);

            handlerI18nField(rec, tarTable, tarTableName, tarFieldName, srcTable, srcTableName,
                srcFieldName);
          }
        }

        // The default is applied only when the value is empty or numeric zero, and only as a long,
        // so a defValue whose long conversion is 0 never applies. For example, a mapped 0.0 with
        // defValue "7" sets the field to 7.
        if ((StringLib.isEmpty(ConvertLib.toString(value)) || (value instanceof Number
            && ((Number) value).doubleValue() == 0)) && ConvertLib.toLong(defValue) != 0) {
          tarTable.setValue(rec, tarFieldName, ConvertLib.toLong(defValue));
        }
      }

      // The option is found by target table^v^target field and then by optionItem. A missing
      // option skips to the next field row.
      if (!StringLib.isEmpty(optionItem)) {
        try {

          String optionKey = tarTableName + "^v^" + tarFieldName;
          Map<String, MultiFlowOption> optionList = flow.getOption(optionKey);
          if (optionList == null || !optionList.containsKey(optionItem)) {
            continue;
          }

          MultiFlowOption option = optionList.get(optionItem);
          // The option class is created anew on each use, not taken from ejbClassMap.
          // getDeclaredMethod finds only methods declared in that class itself and throws when
          // none matches, so a wrong name or signature ends in the catch and makes the method
          // return false.
          Class classz = Class.forName(option.getOptionClass());
          Object ejbClass = classz.newInstance();
          if (ejbClass == null) {
            CawLog.error("handlerFieldMapping Error(OptionClassName):" + option.getOptionClass());
            return false;
          }
          Method method = ejbClass.getClass()
              .getDeclaredMethod(option.getOptionMethod(), (new Class[] {Long.class, String.class,
                  String.class, SqlEntity.class, String.class, SqlEntity.class}));
          if (method != null) {
            method.invoke(ejbClass, (new Object[] {tarBeId, tarFieldName, tarTableName, tarEntity,
                srcTableName, srcEntity}));
          } else {
            CawLog.error(" handlerFieldMapping Error(OptionMethodName):" + option
                .getOptionMethod());
            return false;
          }
        } catch (Exception e) {
          CawLog.error(" handlerFieldMapping:" + e.getMessage());
          return false;
        }
      }
    }

    // For every function field that belongs to this target table, each function of the flow is
    // called with that field name, using the instances built in genMultiFlowModule.
    for (MultiFlowFunctionField field : flow.getFuncFieldList()) {
      if (!field.getTableName().equals(tarTableName)) {
        continue;
      }

      for (MultiFlowFunction func : flow.getFuncList()) {
        try {

          Object ejbClass = ejbClassMap.get(func.getHandlerClass());
          Method method = ejbClass.getClass()
              .getDeclaredMethod(func.getHandlerMethod(), (new Class[] {Long.class, String.class,
                  String.class, SqlEntity.class, String.class, SqlEntity.class}));
          if (method != null) {
            method.invoke(ejbClass, (new Object[] {tarBeId, field.getFieldName(), tarTableName,
                tarEntity, srcTableName, srcEntity}));

            dateField.remove(field.getFieldName());

          } else {
            CawLog.error(" handlerFieldMapping Error(handlerMethodName):" + func
                .getHandlerMethod());
            return false;
          }
        } catch (Exception e) {
          CawLog.error(" handlerFieldMapping:" + e.getMessage());
          return false;
        }
      }
    }

    //处理公式类型的栏位
    for (Integer index : formulaList) {
      String tarFieldName = multiflowfield.getValueStr(index, "tarFieldName");
      String defFormula = multiflowfield.getValueStr(index, "defFormula");
      MultiFactoryUtil
          .setMultiFlowFormulaValue(tarTable, tarFieldName, "", defFormula, srcEntity.getMainData(),
              srcEntity.getMainTableName(), srcTable, srcTableName);

      dateField.remove(tarFieldName);

      if (fieldMapMsgs != null && MacUtil.isIn(tarFieldName, new String[] {"qty"})) {
        for (int rec : tarTable) {
          if (tarTable.getValueNum(rec, tarFieldName) == 0) {
            CheckMsg msg = CheckMsgLib.createMsg(CoreError.MULTIFLOW_GENDATA_MAPPINGERROR);
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.multiFlowQtyMappingError"));
            fieldMapMsgs.add(msg);
            break;
          }
        }
      }
    }

    //没有找到对应Flow栏位的日期
    if (dateField.size() > 0) {
      DdTable dTable = CawGlobal.getDDTable(tarTableName);
      if (dTable != null) {
        for (String fieldName : dateField) {
          DdColumn col = dTable.getColumn().get(fieldName);
          if (col != null && !StringLib.isEmpty(col.getDefValue())) {
            for (int rec : tarTable) {
              if (col.getDefValue().toLowerCase().equals("now()")) {
                tarTable.setValue(rec, fieldName, DateLib.getCurDate());
              } else {
                Date formatDate = DateFormatLib.createDate(col.getDefValue(), "yyyyMMdd");
                if (formatDate != null) {
                  tarTable.setValue(rec, fieldName, formatDate);
                } else {
                  tarTable.setValue(rec, fieldName, DateLib.getEmptyTime());
                }
              }
            }
          }
        }
      }

    }


    // Mapping handlers take (Long, SqlEntity, String, Double) and receive the rounded percent
    // fraction, e.g. 0.35, after every other value of the table is in place.
    for (MultiFlowFunction func : mapping.getHandlers()) {
      try {

        Object ejbClass = ejbClassMap.get(func.getHandlerClass());
        Method method = ejbClass.getClass().getDeclaredMethod(func
            .getHandlerMethod(), (new Class[] {Long.class, SqlEntity.class, String.class,
                Double.class}));

        if (method != null) {
          method.invoke(ejbClass, (new Object[] {tarBeId, tarEntity, tarTableName, percent}));

        } else {
          CawLog.error(" handlerFieldMapping Error( PercentHandlerMethod):" + func
              .getHandlerMethod());
          return false;
        }
      } catch (Exception e) {
        CawLog.error(" handlerFieldMapping:" + e.getMessage());
        return false;
      }
    }


    return true;
  }


  /**
   * For a multilingual target field, each configured language key K copies the source's K value
   * into the column named field_K on the same row.
   */
  private static void handlerI18nField(int rowIndex, SqlTable tarTable, String tarTableName,
      String tarFieldName, SqlTable srcTable, String srcTableName, String srcFieldName) {
    if (MessLib.isUseI18n(tarTableName, tarFieldName)) {
      MessInfo info = MessLib.getMessInfo();
      for (MyMessLang lang : info.getI18nLangList()) {
        String srcValue = MacUtil
            .getI18nValueStr(srcTable, srcTableName, rowIndex, "", srcFieldName, lang.getKey());
        tarTable.setValue(rowIndex, tarFieldName + "_" + lang.getKey(), srcValue);
      }
    }
  }


  /**
   * Submits the saved record to the workflow bean looked up by the name WfEJB, passing empty
   * strings for the other arguments. A failed lookup, an exception or a non-OK response gives
   * false.
   */
  private static boolean submitRecord(String moduleType, Long dataId) {

    boolean submit = true;

    try {


      WfLocal wfEjb = JNDILocator.getInstance().lookupEJB("WfEJB", WfLocal.class);
      Response res = wfEjb.submitRecord(moduleType, dataId, "", "", "");
      if (!RestFulLib.isResponseOK(res)) {


        submit = false;
      }

    } catch (Exception e) {

      submit = false;

    }


    return submit;

  }

  /**
   * Returns null when the request can proceed. It needs a parameter that carries a module and a
   * current user in CawContext; otherwise it returns the matching error message.
   */
  private static CheckMsg checkParam(SeCurdParam param) {
    if (param == null) {
      return CheckMsgLib.createMsg(CawError.NULL_PARAM, "param == null");
    }

    Module module = param.getModuleInfo();
    if (module == null) {
      return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "module == null");
    }

    UserDto user = CawContext.getUser();
    if (user == null) {
      return CheckMsgLib.createMsg(CawError.NULL_PARAM, "user is null");
    }

    return null;
  }


  /**
   * Saves in checker order: BEFORE, then the EAO save, then AFTER, with ROLLBACK run after any
   * failing stage. The EAO returns 0 when the save fails. The new id is set on the parameter
   * before the AFTER checkers so that they can see it. The result collects every message left on
   * the parameter.
   */
  public static CheckResult updateEntity(SeSaveParam param) throws Exception {
    CheckResult result = new CheckResult();
    CheckMsg msg = checkParam((SeCurdParam)param);
    if (msg == null || msg.isPass()) {


      CheckerLib.runChecker((SeCurdParam)param, CheckType.SAVE, CheckRange.BEFORE);

      if (!param.isPass()) {
        CheckerLib.runChecker((SeCurdParam)param, CheckType.SAVE, CheckRange.ROLLBACK);

        result.appendCheckResult(param);
        return result;
      }
      SqlEntityEAOLocal entityEao = MacCheckerUtil.getSqlEntityEAO();
      if (entityEao == null) {
        result
            .appendCheckMsg(CheckMsgLib.createMsg(CawError.INVALID_PARAM, "sqlEntityEao == null"));
        return result;
      }

      long id = entityEao.saveEntity(param);

      if (id == 0) {
        CheckerLib.runChecker((SeCurdParam)param, CheckType.SAVE, CheckRange.ROLLBACK);


        result.appendCheckResult(param);
        return result;
      }
      (param).setEntityId(id);


      result.setEntityId(id);
      CheckerLib.runChecker((SeCurdParam)param, CheckType.SAVE, CheckRange.AFTER);
      if (!param.isPass()) {
        CheckerLib.runChecker((SeCurdParam)param, CheckType.SAVE, CheckRange.ROLLBACK);


        result.appendCheckResult(param);
        return result;
      }


      result.appendCheckResult(param);
    } else {
      result.appendCheckMsg(msg);
    }
    return result;
  }

  /**
   * Saves the filled target. For a new record it first checks the creating user's rights, sets the
   * access flag and trims the code. It then saves through updateEntity, and on failure it turns
   * the save messages into one message that the flow can report.
   */
  private static CheckMsg handlerEntitySave(boolean checkBsRule, boolean checkUserRight,
      long createUid, MultiFlow flow, SqlTable field, SqlEntity srcEntity, SqlEntity entity) {
    long tranId = entity.getMainData().getLong(1, "id");
    long beId = entity.getMainData().getLong(1, "beId");
    String viewCode = entity.getMainData().getString(1, "viewCode");
    if (StringLib.isEmpty(viewCode)) {
      viewCode = entity.getModuleType();
    }


    // The right check runs only for new records when checkUserRight is set and a creating uid is
    // known. Menu administrators skip it. A missing visit or new-save right returns an error whose
    // text has %XXXX% replaced by the target menu's name.
    if (tranId == 0 && checkUserRight && createUid > 0) {

      UserRightInfo userRight = UserLib.getRight(createUid);
      if (userRight != null && !userRight.isMenuAdmin()) {
        FrameRight right = userRight.getFrameRight(viewCode, beId);
        if (!right.isVisit() || !right.isSave_new()) {
          CheckMsg msg = CheckMsgLib.createMsg(CoreError.MULTIFLOW_GENDATA_MAPPINGERROR);
          msg.setInfo_desc(CawGlobal.getMess("ce01_core.multiFlowNoTarViewRight")
              .replace("%XXXX%", CawGlobal.getMess(CawGlobal.getNavMenu(MacUtil.getMenuCode(viewCode)).getMessCode())));
          return msg;
        }
      }
    }


    if (tranId == 0) {
      AccessControl ac = AccessLib.getAccessControl(entity.getModuleType());
      if (ac != null) {
        entity.getMainData().setValue(1, "useAccessAutoCalc", Boolean.valueOf(ac.isUseRightRule()));
      }
    }

    // For a new record, a code longer than the length of the code column's text pattern is cut to
    // that length, e.g. a 14-character code with length 10 keeps its first 10 characters.
    if (tranId == 0) {
      SqlTable mainData = entity.getMainData();
      if (mainData != null && mainData.isFieldExist("code") && mainData.size() > 0) {
        Module module = CawGlobal.getModule(entity.getModuleType());
        if (module != null) {
          DdTable table = ClassLib.copyObject(CawGlobal.getDDTable(module.getMainTable()));

          if (table != null) {
            DdColumn column = table.getColumn().get("code");
            if (column != null) {
              CawPattern pattern = CawGlobal.getPattern(column.getDefPattern());
              if (pattern != null && (Object) pattern instanceof TextPattern) {
                int length = ((TextPattern) (Object) pattern).getLength();
                String code = mainData.getValueStr(1, "code");
                if (length > 0 && code.length() > length) {
                  mainData.setValue(1, "code", code.substring(0, length));
                }
              }
            }
          }
        }
      }
    }

    CheckMsg doneMsg = new CheckMsg();
    doneMsg.setInfo_desc(CawGlobal.getMess("success"));

    SeSaveParam param = new SeSaveParam(entity.getModuleType());
    param.setMenuCode(viewCode);
    param.setSqlEntity(entity);
    param.setEntityId(tranId);

    // The multi-flow flag marks this save for the checkers. An existing record also gets the
    // update flag and insertMir, and a new record passes the creating uid when the right check is
    // on.
    param.getJsonParam().put(MultiFlowUtil.multiFlowKey, Boolean.valueOf(true));
    if (tranId > 0) {
      param.getJsonParam().put(MultiFlowUtil.multiFlowUpateKey, Boolean.valueOf(true));
      param.setInsertMir(true);
    } else {
      if (checkUserRight) {
        param.getJsonParam().put(MultiFlowUtil.multiFlowCreateUid, Long.valueOf(createUid));
      }
    }
    // When business-rule checking is off, only the checkBsRule method of BsRuleChecker is skipped;
    // all other checkers still run.
    if (!checkBsRule) {
      Map<String, Set<String>> skipMap = new HashMap<String, Set<String>>();

      Set<String> methods = new HashSet<String>();
      methods.add("checkBsRule");
      skipMap.put("com.zaldator.erp.core.ejb.checker.BsRuleChecker", methods);
      param.setSkip_checkerMethod(skipMap);
    }

    try {
      CheckResult nr = updateEntity(param);

      // On success, a new record whose status is not Y is submitted to the workflow, and the new
      // id is returned as the JSON string of the success message.
      if (nr.isPass()) {

        if (tranId == 0 && !"Y".equals(entity.getMainData().getValueStr(1, "status"))) {
          submitRecord(entity.getModuleType(), nr.getEntityId());

        }
        doneMsg.setJsonStr(nr.getEntityId() + "");
        return doneMsg;
      }


      // A new record can get an id and still fail in the AFTER checkers; such a record is deleted
      // so that no partial target is left behind.
      long tarId = nr.getEntityId();
      if (tranId == 0 && tarId != 0) {
        handlerEntityDelete(entity.getModuleType(), Long.valueOf(tarId));
      }

      // The flow may list message keys separated by semicolons; the first save message with one of
      // these keys is returned unchanged.
      String[] errorKeys = new String[0];
      if (!StringLib.isEmpty(flow.getMsgKeys())) {
        errorKeys = flow.getMsgKeys().split(";");
      }

      List<String> errorList = Arrays.asList(errorKeys);

      CheckMsg msg = new CheckMsg();
      StringBuffer sb = new StringBuffer();
      StringBuffer tranceSb = new StringBuffer();
      CheckMsg reqMsg = CheckMsgLib.createMsg(CoreError.MULTIFLOW_REQUIRED_FIELD);

      JSONArray errors = new JSONArray();


      // Messages are tested in order: the two fixed keys, then the rule key only when rules are
      // checked, then the flow's keys; each of these returns at once. Locator messages of key
      // core_101905 become field-error entries, and all other messages are concatenated.
      for (CheckMsg myMsg : nr.getMsgs()) {
        if (myMsg == null) {
          continue;
        }

        String msgKey = ConvertLib.toString(myMsg.getKey());
        if (MacUtil.isIn(msgKey, new String[] {"ce01_core_10413", "ce01_core_101601"})) {

          return myMsg;
        }


        if (checkBsRule && "ce01_core_103000".equals(msgKey) && !myMsg.isPass()) {

          return myMsg;
        }

        if (errorList.contains(msgKey)) {

          return myMsg;
        }

        if ("core_101905".equals(msgKey)) {
          for (MsgLocator loc : myMsg.getLocators()) {
            String tarTableName = loc.getTableName();
            String tarFieldName = loc.getColName();
            String srcTableName = "";
            String srcFieldName = "";
            String srcValue = "";
            // The target column is first traced back through the field rows. If none matches, the
            // first flow mapping with this target table gives the source table, and the same
            // column name is used when the source dictionary table has it.
            for (int rec : field) {
              if (field.getValueStr(rec, "tarTableName").equals(tarTableName) && field
                  .getValueStr(rec, "tarFieldName").equals(tarFieldName)) {
                srcTableName = field.getValueStr(rec, "srcTableName");
                srcFieldName = field.getValueStr(rec, "srcFieldName");

                break;
              }
            }

            if (StringLib.isEmpty(srcTableName)) {
              for (MultiFlowMapping mapping : flow.getMappingList()) {
                if (mapping.getTarTableName().equals(tarTableName)) {
                  srcTableName = mapping.getSrcTableName();
                  DdTable ddTable = CawGlobal.getDDTable(srcTableName);
                  if (ddTable != null && ddTable.getColumn().containsKey(tarFieldName)) {
                    srcFieldName = tarFieldName;
                  }
                  break;
                }
              }
            }

            if (!StringLib.isEmpty(srcTableName) && !StringLib.isEmpty(srcFieldName)) {
              SqlTable srcTable = srcEntity.getData(srcTableName);
              // The source value is read only when the located row exists in the source table;
              // otherwise it stays empty.
              if (srcTable != null && srcTable.size() >= loc.getRow()) {
                srcValue = srcTable.getValueStr(loc.getRow(), srcFieldName);
              }
            }

            JSONObject obj = new JSONObject();
            obj.put("srcTableName", srcTableName);
            obj.put("srcFieldName", srcFieldName);
            obj.put("srcFieldValue", srcValue);

            obj.put("tarTableName", tarTableName);
            obj.put("tarFieldName", tarFieldName);
            obj.put("rowNo", Integer.valueOf(loc.getRow()));
            errors.add(obj);
          }


          continue;
        }

        sb.append(myMsg.getInfo_desc());
        tranceSb.append(myMsg.getTrace());
        if (!msg.isHtmlMessage()) {
          msg.setHtmlMessage(myMsg.isHtmlMessage());
        }
      }

      // Field errors take priority over concatenated text. They are returned as the required-field
      // error with JSON that holds the flow header values stamped during mapping and the list of
      // fields.
      if (errors.size() > 0) {
        JSONObject errorObj = new JSONObject();
        errorObj.put("flowId", entity.getMainData().getValue(1, "multiFlowFlowId"));
        errorObj.put("srcId", entity.getMainData().getValue(1, "multiFlowSrcId"));
        errorObj.put("srcBeId", entity.getMainData().getValue(1, "multiFlowSrcBeId"));
        errorObj.put("srcModule", entity.getMainData().getValue(1, "multiFlowSrcModule"));
        errorObj.put("tarBeId", entity.getMainData().getValue(1, "beId"));
        errorObj.put("tarModule", entity.getModuleType());
        errorObj.put("fields", errors);


        reqMsg.setJsonStr(errorObj.toJSONString());
        return reqMsg;
      }

      // Descriptions and traces are joined with no separator, and the result is marked as HTML if
      // any part was HTML.
      msg.setPass(false);
      msg.setType(MsgType.Error);
      msg.setInfo_desc(sb.toString());
      msg.setTrace(tranceSb.toString());

      return msg;
    } catch (Exception e) {
      CawLog.logException(e);

      CheckMsg msg = CheckMsgLib.createExcepMsg(e, "'new' fail in dataShare");

      return msg;
    }
  }


  /**
   * Deletes the record with insertMir and the multi-flow flag set. A single failure message is
   * returned unchanged, several are joined into one error, and an exception becomes an exception
   * message.
   */
  private static CheckMsg handlerEntityDelete(String moduleName, Long tarId) {
    CheckMsg doneMsg = new CheckMsg();
    doneMsg.setInfo_desc(CawGlobal.getMess("success"));

    SeDeleteParam param = new SeDeleteParam(moduleName);
    param.setMenuCode(moduleName);
    param.setEntityId(tarId.longValue());
    param.setInsertMir(true);
    param.getJsonParam().put(MultiFlowUtil.multiFlowKey, Boolean.valueOf(true));

    try {
      CheckResult nr = deleteEntity(param);

      if (nr.isPass()) {
        return doneMsg;
      }

      if (nr.getMsgs().size() == 1) {
        return nr.getMsgs().get(0);
      }

      CheckMsg msg = new CheckMsg();
      msg.setPass(false);
      msg.setType(MsgType.Error);
      StringBuffer sb = new StringBuffer();
      StringBuffer tranceSb = new StringBuffer();
      for (CheckMsg myMsg : nr.getMsgs()) {
        sb.append(myMsg.getInfo_desc());
        tranceSb.append(myMsg.getTrace());

        if (!msg.isHtmlMessage()) {
          msg.setHtmlMessage(myMsg.isHtmlMessage());
        }
      }

      msg.setInfo_desc(sb.toString());
      msg.setTrace(tranceSb.toString());

      return msg;
    } catch (Exception e) {
      CawLog.logException(e);

      CheckMsg msg = CheckMsgLib.createExcepMsg(e, "'new' fail in dataShare");

      return msg;
    }
  }

  /**
   * Deletes with the same checker order as updateEntity: BEFORE, then the EAO delete, then AFTER,
   * with ROLLBACK after any failing stage, and all parameter messages are collected into the
   * result.
   */
  public static CheckResult deleteEntity(SeDeleteParam param) throws Exception {
    CheckResult result = new CheckResult();
    CheckMsg msg = checkParam((SeCurdParam)param);
    if (msg == null || msg.isPass()) {


      CheckerLib.runChecker((SeCurdParam)param, CheckType.DELETE, CheckRange.BEFORE);

      if (!param.isPass()) {
        CheckerLib.runChecker((SeCurdParam)param, CheckType.DELETE, CheckRange.ROLLBACK);

        result.appendCheckResult(param);
        return result;
      }
      SqlEntityEAOLocal entityEao = MacCheckerUtil.getSqlEntityEAO();
      if (entityEao == null) {
        result
            .appendCheckMsg(CheckMsgLib.createMsg(CawError.INVALID_PARAM, "sqlEntityEao == null"));
        return result;
      }

      boolean deleted = entityEao.deleteEntity(param);

      if (!deleted) {
        CheckerLib.runChecker((SeCurdParam)param, CheckType.DELETE, CheckRange.ROLLBACK);


        result.appendCheckResult(param);
        return result;
      }

      CheckerLib.runChecker((SeCurdParam)param, CheckType.DELETE, CheckRange.AFTER);
      if (!param.isPass()) {
        CheckerLib.runChecker((SeCurdParam)param, CheckType.DELETE, CheckRange.ROLLBACK);


        result.appendCheckResult(param);
        return result;
      }


      result.appendCheckResult(param);
    } else {
      result.appendCheckMsg(msg);
    }
    return result;
  }
}
