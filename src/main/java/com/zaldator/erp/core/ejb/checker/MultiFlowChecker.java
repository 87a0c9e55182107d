/*
 * Validates a multi-flow setting whose entity holds three tables: business entities
 * (coremultiflowbe), transitions from a source BE and module to a target BE and module with a
 * percent (coremultiflowtrans), and field mappings grouped by footerKey (coremultiflowfield). The
 * save checks are all marked actionBreaker, and the ordered ones cover required users, duplicates,
 * split totals over 100, cycles and unfilled required target columns. A delete is refused while
 * chkFLowUsed reports the flow in use. After a save or delete, the "erp_multiFlowSetting" entry
 * for the flow id is replaced or removed, and a cluster event carries the id.
 */
package com.zaldator.erp.core.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.bean.general.gencode.AutoGenCodeEJB;
import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.AutoGenCodeLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlow;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.erp.core.share.util.MultiFlowUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

public class MultiFlowChecker {

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
  public CheckMsg checkEmptyTable(SeSaveParam param) {
    // Only the transitions table goes to the shared empty-table check.
    return MacCheckerUtil.checkEmptyTable(param.getSqlEntity().getData("coremultiflowtrans"), "coremultiflowtrans");
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 100, actionBreaker = true)
  public CheckMsg checkRequired(SeSaveParam param) {
    CheckMsg msg = null;
    SqlTable trans = param.getSqlEntity().getData("coremultiflowtrans");
    for(int rec : trans) {
      boolean checkUserRight = trans.getBoolean(rec, "checkUserRight");
      long createUid = trans.getLong(rec, "tarUid");
      // A row that asks for a user right check must name a target user, and a zero tarUid counts
      // as missing.
      if(checkUserRight && createUid == 0L) {
        // One message is made on the first bad row and each later bad row adds a locator to it;
        // null means every row passed.
        if(msg == null) {
          msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");
        }
        MsgLocator locator = new MsgLocator("coremultiflowtrans", "tarUid");
        locator.setRow(rec);
        msg.getLocators().add(locator);
      }
    }
    return msg;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101, actionBreaker = true)
  public CheckMsg checkDuplicatedData(SeSaveParam param) {

    CheckMsg msg = null;

    SqlTable coremultiflowbe = param.getSqlEntity().getData("coremultiflowbe");
    // Tables are checked in the order be, trans, field, and the first table with duplicates
    // returns at once, so later tables go unchecked in that save.
    if (coremultiflowbe != null && coremultiflowbe.size() > 0) {
      msg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), coremultiflowbe,
              "coremultiflowbe", "flowBeId");
      if (msg != null) return msg;
    }

    SqlTable coremultiflowtrans = param.getSqlEntity().getData("coremultiflowtrans");
    if (coremultiflowtrans != null && coremultiflowtrans.size() > 0) {
      msg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), coremultiflowtrans,
              "coremultiflowtrans", "srcBeId, srcModule, tarBeId, tarModule");
      if (msg != null) return msg;
    }

    SqlTable coremultiflowfield = param.getSqlEntity().getData("coremultiflowfield");
    if (coremultiflowfield != null && coremultiflowfield.size() > 0) {
      msg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), coremultiflowfield,
              "coremultiflowfield", "footerKey, srcTableName, tarTableName, tarFieldName, autoMapping");
      if (msg != null) return msg;
    }

    return msg;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 102, actionBreaker = true)
  public CheckMsg checkSplitRatio(SeSaveParam param) {
    CheckMsg msg = null;
    // keyMap sums percent per source/target pair, and keyListMap keeps the rows of each pair so an
    // error can point at all of them.
    Map<String, Double> keyMap = new HashMap<>();
    Map<String, List<Integer>> keyListMap = new HashMap<>();
    SqlTable trans = param.getSqlEntity().getData("coremultiflowtrans");
    for(int rec : trans) {
      long srcBeId = trans.getLong(rec, "srcBeId");
      String srcModule = trans.getValueStr(rec, "srcModule");
      long tarBeId = trans.getLong(rec, "tarBeId");
      String tarModule = trans.getValueStr(rec, "tarModule");
      double splitRatio = trans.getDouble(rec, "percent");
      // E.g. srcBeId 1, srcModule "a", tarBeId 2 and tarModule "b" give "1^v^a^v^2^v^b".
      String key = srcBeId + "^v^" + srcModule + "^v^" + tarBeId + "^v^" + tarModule;
      List<Integer> recList = ListLib.newList();
      if(keyMap.containsKey(key)) {
        // The running sum is rounded to two decimals at each step, e.g. 33.33 + 33.33 + 33.34 ends
        // at exactly 100.0 and passes.
        splitRatio = MathLib.round(splitRatio + keyMap.get(key), 2);
        // The stored list is reused, so adding the row below extends it in place.
        recList = keyListMap.get(key);
      }
      recList.add(rec);
      keyMap.put(key, splitRatio);
      keyListMap.put(key, recList);
    }
    for(String key : keyMap.keySet()) {
      double splitRatio = keyMap.get(key);
      // Only totals above 100 fail. E.g. rows 1 and 3 of one pair with 60.5 and 40 sum to 100.5,
      // and both rows get a locator on percent; only the first failing pair in HashMap order is
      // reported.
      if(splitRatio > 100) {
        msg = CheckMsgLib.createMsg(CoreError.MULTIFLOW_OVER_PERCENT, "");
        List<Integer> recList = keyListMap.get(key);
        for(int rec : recList) {
          MsgLocator locator = new MsgLocator("coremultiflowtrans", "percent");
          locator.setRow(rec);
          msg.getLocators().add(locator);
        }
        break;
      }
    }
    return msg;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 104, actionBreaker = true)
  public CheckMsg checkModuleRequiredField(SeSaveParam param) {
    CheckMsg msg = null;
    Map<String, Map<String, String>> errorMap = new HashMap<>();
    SqlTable trans = param.getSqlEntity().getData("coremultiflowtrans");
    SqlTable field = param.getSqlEntity().getData("coremultiflowfield");
    Map<String, Map<String, List<String>>> fieldMap = new HashMap<>();
    // A field row counts as filled when it auto-maps, has a default other than empty or "0", or
    // has a default formula; fieldMap then lists its target field under footerKey and target
    // table, without repeats.
    for(int rec = 1; rec <= field.size(); rec++) {
      if(field.getBoolean(rec, "autoMapping") ||
              (!StringLib.isEmpty(field.getValueStr(rec, "defValue")) && !field.getValueStr(rec, "defValue").equals("0")) ||
              !StringLib.isEmpty(field.getValueStr(rec, "defFormula"))) {
        String footerKey = field.getValueStr(rec, "footerKey");
        String tarTableName = field.getValueStr(rec, "tarTableName");
        String tarFieldName = field.getValueStr(rec, "tarFieldName");
        Map<String, List<String>> moduleMap = fieldMap.get(footerKey);
        if(moduleMap == null) moduleMap = new HashMap<>();
        List<String> tableSet = moduleMap.get(tarTableName);
        if(tableSet == null) tableSet = new ArrayList<>();
        if(!tableSet.contains(tarFieldName)) tableSet.add(tarFieldName);
        moduleMap.put(tarTableName, tableSet);
        fieldMap.put(footerKey, moduleMap);
      }
    }
    // A failed lookup is only logged, and the code field then comes from the target module alone.
    AutoGenCodeLocal autoGenCodeEJB = null;
    try {
      autoGenCodeEJB = JNDILocator.getInstance()
              .lookupEJB(AutoGenCodeEJB.class, AutoGenCodeLocal.class);
    } catch (NamingException e) {
      CawLog.logException(e);
    }
    Map<Long, Integer> beMap = new HashMap<>();
    SqlTable coremultiflowbe = param.getSqlEntity().getData("coremultiflowbe");
    // Maps each flowBeId to its row number; if an id repeats, the last row wins.
    for(int rec = 1; rec <= coremultiflowbe.size(); rec++) {
      beMap.put(coremultiflowbe.getLong(rec, "flowBeId"), rec);
    }
    for(int rec = 1; rec <= trans.size(); rec++) {
      String footerKey = trans.getValueStr(rec, "footerKey");
      Long srcBeId = trans.getLong(rec, "srcBeId");
      Module srcModule = CawGlobal.getModule(trans.getValueStr(rec, "srcModule"));
      Long tarBeId = trans.getLong(rec, "tarBeId");
      Module tarModule = CawGlobal.getModule(trans.getValueStr(rec, "tarModule"));
      // Both ends of a transition must be listed in coremultiflowbe; the first row that fails
      // returns at once with a locator on the failing column.
      if(!beMap.containsKey(srcBeId)) {
        msg = CheckMsgLib.createMsg(CoreError.MULTIFLOW_UNDEFINED_BE, "");
        MsgLocator locator = new MsgLocator("coremultiflowtrans", "srcBeId");
        locator.setRow(rec);
        msg.getLocators().add(locator);
        return msg;
      }
      if(!beMap.containsKey(tarBeId)) {
        msg = CheckMsgLib.createMsg(CoreError.MULTIFLOW_UNDEFINED_BE, "");
        MsgLocator locator = new MsgLocator("coremultiflowtrans", "tarBeId");
        locator.setRow(rec);
        msg.getLocators().add(locator);
        return msg;
      }
      // Rows whose module names are not registered are skipped rather than reported.
      if(srcModule == null || tarModule == null) continue;
      // The flow definition is looked up by "source^v^target" module names, and a missing one
      // stops the check with a message that has no locator.
      MultiFlow flow = MultiFlowUtil.getFlow(srcModule.getName()+"^v^"+tarModule.getName());
      if(flow == null) {
        return CheckMsgLib.createMsg(CoreError.MULTIFLOW_NOT_EXISTS);
      }
      Map<String, List<String>> moduleMap = fieldMap.get(footerKey);
      String codeField = tarModule.getGenCode_Field();
      if (autoGenCodeEJB != null) {
        GenCodeSetting gcs = autoGenCodeEJB.getGenCodeSetting(tarModule.getName());
        // With auto code generation on and no code field named by the module, "code" is taken as
        // the code field, so it is not reported as missing.
        if (gcs.isUseAutoGen() && StringLib.isEmpty(codeField)) {
          codeField = "code";
        }
      }
      // Only tables with at least one filled field under this row's footerKey are checked; a
      // footerKey with none skips the row.
      if(moduleMap == null) continue;
      for(String tableName : moduleMap.keySet()) {
        List<String> tableSet = moduleMap.get(tableName);
        // E.g. "1.a.2.b.t" for BE 1 module a to BE 2 module b on table t; a later row with the
        // same key replaces the earlier entry in errorMap.
        String key = srcBeId+ "." + srcModule.getName()+ "." + tarBeId+ "." + tarModule.getName() + "." + tableName;
        Map<String, String> tableMap = new HashMap<>();
        DdTable dTable = CawGlobal.getDDTable(tableName);
        if(dTable != null) {
          for(DdColumn column : dTable.getColumn().values()) {
            // A column is reported when the flow does not define it for this table, it is
            // required, no field row fills it, it is not the code field of the target main table,
            // it is not flowTypeId while the target BE row sets a nonzero flowTypeId, and it is
            // not rate.
            if(flow.getField(tableName+"^v^"+column.getName()) == null &&
                    column.isRequired() && !(tableSet.contains(column.getName())) &&
                    !(tarModule.getMainTable().equals(tableName) && (tarModule.getMainTable().equals(tableName) && column.getName().equals(codeField))) &&
                    !(column.getName().equals("flowTypeId") && coremultiflowbe.getLong(beMap.get(tarBeId), "flowTypeId") != 0) &&
                    !column.getName().equals("rate")) {
              tableMap.put(column.getName(), column.getMess());
            }
          }
        }
        // Tables with nothing missing add no entry, so an empty errorMap means the check passes.
        if(tableMap.keySet().size() > 0) {
          errorMap.put(key, tableMap);
        }
      }
    }
    // All gaps go into one message whose JSON maps error key to column name to mess text.
    if(errorMap.size() > 0) {
      msg = CheckMsgLib.createMsg(CoreError.MULTIFLOW_MAPPINGERROR, "");
      msg.setJsonStr(JSON.toJSONString(errorMap));
    }
    return msg;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 103, actionBreaker = true)
  public CheckMsg checkCycleData(SeSaveParam param) {
    CheckMsg msg = null;
    // Builds a graph from each source key (BE^v^module) to its targets, each keyed by its
    // transition row number.
    Map<String, Map<Integer, String>> cycleMap = new HashMap<>();
    SqlTable trans = param.getSqlEntity().getData("coremultiflowtrans");
    for(int rec = 1; rec <= trans.size(); rec++) {
      String srcKey = trans.getValueStr(rec, "srcBeId") + "^v^" + trans.getValueStr(rec, "srcModule");
      String tarKey = trans.getValueStr(rec, "tarBeId") + "^v^" + trans.getValueStr(rec, "tarModule");
      Map<Integer, String> curMap = cycleMap.get(srcKey);
      if(curMap == null) curMap = new HashMap<>();
      curMap.put(rec, tarKey);
      cycleMap.put(srcKey, curMap);
    }
    for(String srcKey : cycleMap.keySet()) {
      // Only the first cycle found gives a message, and it carries no locator; the returned row
      // serves only as a greater-than-zero test.
      if(chkCycle(srcKey, cycleMap.get(srcKey), cycleMap) > 0) {
        msg = CheckMsgLib.createMsg(CoreError.MULTIFLOW_CYCLE, "");
        break;
      }
    }
    return msg;
  }

  private Integer chkCycle(String srcKey, Map<Integer, String> tarMap, Map<String, Map<Integer, String>> cycleMap) {
    // Each start node gets a fresh visited set, so a node seen from one start is searched again
    // from another.
    return chkCycle(srcKey, tarMap, cycleMap, new HashSet<>());
  }

  /**
   * Depth-first search for a path from srcKey's targets back to srcKey. It returns the row of the
   * transition that closes the cycle, or 0, since rows start at 1. E.g. with row 1 A->B and row 2
   * B->A, starting from A visits B, whose map {2: A} hits srcKey, so 2 is returned.
   */
  private Integer chkCycle(String srcKey, Map<Integer, String> tarMap, Map<String, Map<Integer, String>> cycleMap,
          Set<String> visited) {
    if(tarMap != null) {
      // every target of each node is followed, and each node is visited once
      for(Integer index : tarMap.keySet()) {
        String tarKey = tarMap.get(index);
        // A self-loop such as A->A returns its row at once.
        if(tarKey.equals(srcKey)) {
          return index;
        }
        if(visited.add(tarKey)) {
          // cycleMap.get gives null for a key with no outgoing rows, and the null check above
          // turns that into 0.
          Integer found = chkCycle(srcKey, cycleMap.get(tarKey), cycleMap, visited);
          if(found > 0) {
            return found;
          }
        }
      }
    }
    return 0;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
  public CheckMsg checkDeleteData(SeDeleteParam param) {
    // A flow that chkFLowUsed reports as used cannot be deleted.
    if(MacCheckerUtil.getMultiFlowEJB().chkFLowUsed(param.getEntityId())) {
      return CheckMsgLib.createMsg(CoreError.MULTIFLOW_USED, "");
    }
    return null;
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE)
  public CheckMsg updateFlowCacheAfterDelete(SeDeleteParam param) {
    // Drops the local cache entry by flow id, then raises the delete cluster event with the id as
    // a string.
    CawCache.getCache("erp_multiFlowSetting").remove(param.getEntityId());
    CawClusterLib.callClusterEvent(ErpClusterEvent.COREMULTIFLOWSETTINGDELETE, ConvertLib.toString(Long.valueOf(param.getEntityId())));
    return null;
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
  public CheckMsg updateFlowCacheAfterSave(SeSaveParam param) {
    // Read in the after-save check, from row 1 of the main table.
    Long flowId = param.getSqlEntity().getMainData().getLong(1, "id");
    List<SqlTable> flowConf = new ArrayList<>();
    flowConf.add(param.getSqlEntity().getMainData());
    flowConf.add(param.getSqlEntity().getData("coremultiflowbe"));
    flowConf.add(param.getSqlEntity().getData("coremultiflowtrans"));
    flowConf.add(param.getSqlEntity().getData("coremultiflowfield"));
    // The cached list keeps a fixed order of main, be, trans and field, so anything reading it by
    // index depends on that order.
    CawCache.putObject("erp_multiFlowSetting", flowId, flowConf);
    CawClusterLib.callClusterEvent(ErpClusterEvent.COREMULTIFLOWSETTING, ConvertLib.toString(flowId));
    return null;
  }

}
