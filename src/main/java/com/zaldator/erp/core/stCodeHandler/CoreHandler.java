/*
 * Hooks for modules that match "ce01_core", run at import, export, mail, batch delete, batch
 * submit and share-status changes. The hooks resolve codes to ids and ids to codes, choose columns
 * to skip or add, fill extra export descriptions, build business-rule check fields, collect email
 * addresses, reorder deletes, block submits by lock date, adjust imported rate and post-credit
 * values, and guard share changes. Most public methods first check the module match and return
 * null or do nothing when it fails. Lookups go through the search EJB or through SQL run by CawDs.
 * getIdByCode keeps results across calls in the caller's lookupCaches map, keyed by search type.
 */
package com.zaldator.erp.core.stCodeHandler;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dataTran.DataExportConfig;
import com.zaldator.core.share.dataTran.DataImportConfig;
import com.zaldator.core.share.dto.VersionType;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.general.UpdateVersionSettingLocal;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.sync.ss.FmDataStatus;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.core.share.util.ireport.PdfEmailDto;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.importation.AccImportDto;
import com.zaldator.erp.core.share.importation.ReloadRateImportDto;
import com.zaldator.erp.core.share.importation.ResetPostClImportDto;
import com.zaldator.erp.core.share.interfaces.local.BsRuleLocal;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.util.LockDateUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.UdfAttributeUtil;
import com.zaldator.erp.core.share.util.UdfUpdateVirUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.workflow.data.DynamicField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

/**
 * Extends EntityHandlerAdapter and overrides only some hooks. beforeBactchAction and
 * changeBeShareStatus also call the adapter for its result.
 */
public class CoreHandler extends EntityHandlerAdapter {

  /** 判断该字段是否为科目相关动态列 */
  private boolean isAccField(String tableName, String fieldName) {
    // Gives true only when the data dictionary has the column, the column is a UDF, and its
    // defPattern names a search info whose access module is exactly "account". An empty or null
    // name, a missing table or a missing column all give false.
    boolean flag = false;
    if (!StringLib.isEmpty(tableName) && !StringLib.isEmpty(fieldName)) {
      DdTable dTable = CawGlobal.getDDTable(tableName);
      if (dTable != null && dTable.getColumn().containsKey(fieldName)) {
        DdColumn dColumn = dTable.getColumn().get(fieldName);
        if (dColumn != null && dColumn.isUdf()) {
          StSearchInfo searchInfo = CawGlobal.getSearchInfo(dColumn.getDefPattern());
          if (searchInfo != null && "account".equals(searchInfo.getAccessModule())) {
            flag = true;
          }
        }
      }
    }
    return flag;
  }

  /**
   * Resolves codes to ids for account, account nature, attribute value and contact person fields of
   * ce01_core modules. Returns null when the field is not handled here.
   */
  @Override
  public Map<String, Long> getIdByCode(
      String searchType,
      String moduleType,
      Collection<String> codeList,
      long beId,
      Map<String, Map<String, Long>> lookupCaches,
      SqlEntity entity,
      String tableName,
      String fieldName,
      int sqlTableRow,
      Map<String, Object> paramMap) {
    // When an entity is given, its module type replaces the moduleType argument, so every check
    // below uses the entity's module.
    if (entity != null) {
      moduleType = entity.getModuleType();
    }
    // md is used only by the attribute-set branch. It may be null for an unknown module, and that
    // branch checks for this.
    Module md = CawGlobal.getModule(moduleType);
    // Each branch needs a ce01_core module and a non-null fieldName. Other calls fall through to
    // the final return null.
    if (MacUtil.matchAppModule(moduleType, "ce01_core") && fieldName != null) {
      // accId, or any UDF column whose search points at the account module, resolves codes through
      // one batched "in" query.
      if (fieldName.equals("accId") || isAccField(tableName, fieldName)) {
        // account/chacc id

        if (StringLib.isEmpty(searchType) || CawGlobal.getSearchInfo(searchType) == null) {
          return null;
        }

        Map<String, Long> retMap = new HashMap<String, Long>();
        // The cached map becomes retMap itself, so codes found below are also added to the cache.
        if (lookupCaches != null && lookupCaches.containsKey(searchType)) {
          retMap = lookupCaches.get(searchType);
        }

        String codeVal = "";
        // Codes already in the cache are skipped, so only missing codes reach the query. For
        // example, with codeList {A, B} and A cached, codeVal ends as 'B'.
        for (String curCode : codeList) {
          if (retMap.containsKey(curCode)) {
            continue;
          }

          // Each code goes through replaceSqlStr before it is wrapped in single quotes, because
          // the list is placed as text in an "in" condition.
          curCode = StringLib.replaceSqlStr(curCode);
          // Builds a comma list with no leading comma. Codes X then Y give 'X','Y'.
          codeVal = codeVal + (StringLib.isEmpty(codeVal) ? "'" + curCode + "'" : ",'" + curCode + "'");
        }

        // When every code is already cached, codeVal stays empty and no query runs.
        if (!StringLib.isEmpty(codeVal)) {
          // The default chart set comes from beId. A coaSetId column in row 1 of the entity's
          // table takes priority.
          long coaSetId = MacUtil.getCoaSetId(beId);
          if (entity.getData(tableName).isFieldExist("coaSetId")) {
            coaSetId = entity.getData(tableName).getLong(1, "coaSetId");
          }

          List<FormatCond> appendConds = new ArrayList<FormatCond>();
          appendConds.add(MacUtil.simpleCond("code", "in", codeVal));
          appendConds.add(MacUtil.simpleCond("coaSetId", "=", coaSetId + ""));
          // Extra conditions taken from paramMap are appended to the list before the search runs.
          CoreHandlerLib.addMultiSourceApvCond(beId, searchType, paramMap, appendConds);
          SqlTable myTable =
              MacEJBLib.getMacSearchEJB()
                  .searchData(Long.valueOf(beId), searchType, (List<String>) null, appendConds);

          // SqlTable rows start at 1. Codes not found are left out of the map, not mapped to zero.
          if (myTable != null && myTable.size() > 0) {
            for (int i = 1; i <= myTable.size(); i++) {
              retMap.put(myTable.getString(i, "code"), ConvertLib.toLong(myTable.getValue(i, "id")));
            }
          }
        }

        // The map is written back under the search type, so later rows in the same run reuse these
        // ids.
        if (lookupCaches != null) {
          lookupCaches.put(searchType, retMap);
        }

        return retMap;
      } else if (tableName.equals("chacc") && fieldName.equals("accNatureId")) {

        if (StringLib.isEmpty(searchType) || CawGlobal.getSearchInfo(searchType) == null) {
          return null;
        }

        Map<String, Long> retMap = new HashMap<String, Long>();
        String codeVal = "";
        for (String curCode : codeList) {
          curCode = StringLib.replaceSqlStr(curCode);
          codeVal = codeVal + (StringLib.isEmpty(codeVal) ? "'" + curCode + "'" : ",'" + curCode + "'");
        }

        if (!StringLib.isEmpty(codeVal)) {
          long coaSetId = MacUtil.getCoaSetId(beId);

          // An AccImportDto passed as extendDto supplies the chart set, in place of the one
          // derived from beId.
          Object dtoObj = paramMap.get("extendDto");
          if (dtoObj != null && dtoObj instanceof AccImportDto) {
            coaSetId = ((AccImportDto) dtoObj).getCoaSetId();
          }

          List<FormatCond> appendConds = new ArrayList<FormatCond>();
          appendConds.add(MacUtil.simpleCond("code", "in", codeVal));
          // This search filters the chart set through hId, not coaSetId, and tells the helper the
          // condition path "hId.coaSet".
          appendConds.add(MacUtil.simpleCond("hId", "=", coaSetId + ""));
          CoreHandlerLib.addMultiSourceApvCond(beId, searchType, paramMap, appendConds, "hId.coaSet");
          SqlTable myTable =
              MacEJBLib.getMacSearchEJB()
                  .searchData(Long.valueOf(beId), searchType, (List<String>) null, appendConds);

          if (myTable != null && myTable.size() > 0) {
            for (int i = 1; i <= myTable.size(); i++) {
              retMap.put(myTable.getString(i, "code"), ConvertLib.toLong(myTable.getValue(i, "id")));
            }
          }
        }

        return retMap;
      } else if (md != null
          && md.getParam().containsKey("allowAttSet")
          && entity != null
          && entity.getMainData().isFieldExist("udfATattSetId")) {
        long attSetId = entity.getMainData().getLong(1, "udfATattSetId");
        // An attribute set id of zero or less skips the branch, and control falls through to the
        // manId check.
        if (attSetId > 0) {
          SqlTable attTypeIdSqlTable = UdfAttributeUtil.getAttTypesByAttSetId(attSetId);
          if (attTypeIdSqlTable != null && attTypeIdSqlTable.size() > 0) {
            for (int i = 1; i <= attTypeIdSqlTable.size(); i++) {
              long attTypeId = attTypeIdSqlTable.getLong(i, "attSetFooter.attTypeId.attType.id");
              String attTypeCode =
                  attTypeIdSqlTable.getString(i, "attSetFooter.attTypeId.attType.code");
              // Finds the attribute type whose UDF field name matches fieldName. It returns every
              // value of that type as a code-to-id map, not only the requested codes. The first
              // match returns at once.
              if (fieldName.equals(UdfAttributeUtil.getUDFAttFieldName(attTypeCode))) {
                Map<String, Long> retMap = new HashMap<String, Long>();
                List<FormatCond> appendConds = new ArrayList<FormatCond>();
                appendConds.add(MacUtil.simpleCond("attTypeId", "=", attTypeId + ""));
                SqlTable attValueSqlTable =
                    MacEJBLib.getMacSearchEJB()
                        .searchData(Long.valueOf(beId), "attValue", (List<String>) null, appendConds);
                if (attValueSqlTable != null && attValueSqlTable.size() > 0) {
                  for (int k = 1; k <= attValueSqlTable.size(); k++) {
                    retMap.put(
                        attValueSqlTable.getString(k, "code"),
                        ConvertLib.toLong(attValueSqlTable.getValue(k, "id")));
                  }
                }

                return retMap;
              }
            }
          }
        }
      }
      // Also reached when the attribute-set branch finds no match. Contact-person codes are
      // resolved per customer or vendor, so each code needs its own query.
      if (fieldName.equals("manId")) {

        if (StringLib.isEmpty(searchType) || CawGlobal.getSearchInfo(searchType) == null) {
          return null;
        }

        // The owning customer or vendor id is read from the row being imported, so the entity and
        // its table must both be present.
        if (entity == null || entity.getData(tableName) == null) {
          return null;
        }

        Map<String, Long> retMap = new HashMap<String, Long>();
        SqlTable curTable = entity.getData(tableName);

        // cusId takes priority over venId. A table with neither column cannot be scoped, so null
        // is returned.
        long hId = 0;
        if (curTable.isFieldExist("cusId")) {
          hId = curTable.getLong(sqlTableRow, "cusId");
        } else if (curTable.isFieldExist("venId")) {
          hId = curTable.getLong(sqlTableRow, "venId");
        } else {
          return null;
        }

        // One cache map per search type holds entries for many owners, so the keys include the
        // owner id.
        Map<String, Long> cacheMap = new HashMap<String, Long>();
        if (lookupCaches != null && lookupCaches.containsKey(searchType)) {
          cacheMap = lookupCaches.get(searchType);
        }

        for (String curCode : codeList) {
          // For example, owner 12 and code M1 give the key "12^v^M1". This keeps the same contact
          // code under different owners apart.
          String thisCode = hId + "^v^" + curCode;
          if (cacheMap.containsKey(thisCode)) {
            retMap.put(curCode, cacheMap.get(thisCode));
            continue;
          }

          // The unescaped code stays the key of retMap. Only the text sent to the query goes
          // through replaceSqlStr.
          String sqlCode = StringLib.replaceSqlStr(curCode);

          List<FormatCond> appendConds = new ArrayList<FormatCond>();
          appendConds.add(MacUtil.simpleCond("code", "=", sqlCode));
          appendConds.add(MacUtil.simpleCond("hId", "=", hId + ""));
          SqlTable myTable =
              MacEJBLib.getMacSearchEJB()
                  .searchData(Long.valueOf(beId), searchType, (List<String>) null, appendConds);

          if (myTable != null && myTable.size() > 0) {
            // Only the first matching row is used. A code that is not found is left out of both
            // maps and is searched again on the next call.
            retMap.put(curCode, ConvertLib.toLong(myTable.getValue(1, "id")));
            cacheMap.put(thisCode, ConvertLib.toLong(myTable.getValue(1, "id")));
          }
        }

        // Stores the owner-qualified cache back. retMap itself holds only the plain codes asked
        // for in this call.
        if (lookupCaches != null) {
          lookupCaches.put(searchType, cacheMap);
        }

        return retMap;
      }
    }

    return null;
  }

  /*
   * Resolves the code of a multi flow reference source or target record from its id.
   */
  @SuppressWarnings("unchecked")
  public String getCodeById(
      String searchType,
      String moduleType,
      String menuCode,
      long id,
      long beId,
      SqlEntity entity,
      String tableName,
      String fieldName,
      int sqlTableRow) {
    // Without an entity there is no module or main data to read refModule from.
    if (entity == null) {
      return null;
    }

    // As in getIdByCode, the entity's module type replaces the moduleType argument.
    moduleType = entity.getModuleType();

    if (!MacUtil.matchAppModule(moduleType, "ce01_core")) {
      return null;
    }

    if (StringLib.isEmpty(fieldName)) {
      return null;
    }

    // Only srcId and tarId on coremoltiflowreft rows are turned back into codes. All other fields
    // give null.
    if ("coremoltiflowreft".equals(tableName)
        && MacUtil.isIn(fieldName, new String[] {"srcId", "tarId"})) {
      // refModule, from row 1 of the main table, names the search type used to fetch the
      // referenced record. An id of 0 skips the lookup.
      String refModule = entity.getMainData().getValueStr(1, "refModule");
      if (!StringLib.isEmpty(refModule) && id != 0) {
        List<FormatCond> appendConds = new ArrayList<FormatCond>();
        appendConds.add(MacUtil.simpleCond("id", "=", String.valueOf(id)));
        // The search runs under the beId argument, and the code of the first row found is
        // returned.
        SqlTable myTable =
            MacEJBLib.getMacSearchEJB()
                .searchData(Long.valueOf(beId), refModule, (List<String>) null, appendConds);
        if (myTable != null && myTable.size() > 0) {
          return myTable.getValueStr(1, "code");
        }
      }
    }

    return null;
  }

  /**
   * Uses matchAppModuleItself, not matchAppModule as most other hooks do.
   */
  public Map<String, Set<String>> getImportSkipColumn(String moduleName, long beId) {
    if (!MacUtil.matchAppModuleItself(moduleName, "ce01_core")) {
      return null;
    }

    // The module definition is taken from the cache only to name its main table, which gets
    // skipSetM at the end.
    Module module = (Module) CawCache.getObject("moduleCache", moduleName);

    Map<String, Set<String>> skipMap = new HashMap<String, Set<String>>();
    Set<String> skipSetM = new HashSet<String>();

    boolean manualUpdateRev = false;
    /*get the rev time setting*/

    UpdateVersionSettingLocal ejb = null;
    // If the EJB lookup fails, the error is only printed. ejb stays null and rev is then skipped
    // as if no manual setting existed.
    try {
      ejb =
          JNDILocator.getInstance()
              .lookupEJB("UpdateVersionSettingEJB", UpdateVersionSettingLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
    }

    if (ejb != null) {
      VersionType versionType = ejb.getModuleSetting(beId, moduleName);
      // rev is imported only when the module's version setting for this beId is exactly
      // "ManualUpdate".
      if ("ManualUpdate".equals(versionType.getType())) {
        manualUpdateRev = true;
      }
    }

    if (!manualUpdateRev) {
      skipSetM.add("rev");
    }
    // viewCode is always skipped, so the main-table set is never empty.
    skipSetM.add("viewCode");

    // expired is also skipped for these five modules only.
    if (moduleName.equals("doctype")
        || moduleName.equals("coaSet")
        || moduleName.equals("accNatureConfig")
        || moduleName.equals("account")
        || moduleName.equals("bjm")) {
      skipSetM.add("expired");
    }

    // For pro, skipped columns belong to the proco table, collected separately from the main-table
    // set.
    if (moduleName.equals("pro")) {
      Set<String> skipSetP = new HashSet<String>();

      // The lot-number columns are skipped when pro is BE separate and the useLotno plugin setting
      // is off for this beId.
      if (MacUtil.isBESeparate(moduleName)
          && !MacUtil.isBePluginSettingEnabled(beId, "useLotno")) {
        skipSetP.add("useLotno");
        skipSetP.add("soleLotno");
        skipSetP.add("autoAssign");
        skipSetP.add("expDay");
        skipSetP.add("expDayUnit");
        skipSetP.add("stkMth2");
      }

      // venId is skipped when pro is not BE separate but ven is. The rule for locId below works
      // the same way with loc.
      if (!MacUtil.isBESeparate(moduleName) && MacUtil.isBESeparate("ven")) {
        skipSetP.add("venId");
      }

      if (!MacUtil.isBESeparate(moduleName) && MacUtil.isBESeparate("loc")) {
        skipSetP.add("locId");
      }

      // proco gets an entry only when at least one of its columns is skipped.
      if (skipSetP.size() > 0) {

        skipMap.put("proco", skipSetP);
      }
    }
    // The main table always gets its set, whatever the module.
    skipMap.put(module.getMainTable(), skipSetM);
    return skipMap;
  }

  /**
   * Applies only the pro/proco venId and locId rules from the import hook. For any other module in
   * ce01_core it returns an empty map.
   */
  public Map<String, Set<String>> getExportSkipColumn(String moduleName, long beId) {
    if (!MacUtil.matchAppModuleItself(moduleName, "ce01_core")) {
      return null;
    }

    Map<String, Set<String>> skipMap = new HashMap<String, Set<String>>();

    if (moduleName.equals("pro")) {
      Set<String> skipSetP = new HashSet<String>();

      if (!MacUtil.isBESeparate(moduleName) && MacUtil.isBESeparate("ven")) {
        skipSetP.add("venId");
      }

      if (!MacUtil.isBESeparate(moduleName) && MacUtil.isBESeparate("loc")) {
        skipSetP.add("locId");
      }

      if (skipSetP.size() > 0) {

        skipMap.put("proco", skipSetP);
      }
    }

    return skipMap;
  }

  @Override
  public Map<String, List<DdColumn>> getExportExtraColumn(String moduleName, long beId) {

    // Non-core modules get null. Other core modules get an empty map.
    if (!MacUtil.matchAppModule(moduleName, "ce01_core")) {
      return null;
    }

    Map<String, List<DdColumn>> columns = new HashMap<String, List<DdColumn>>();

    // Only coreMultiFlowRef gets extra columns: source and target descriptions for each footer
    // row.
    if ("coreMultiFlowRef".equals(moduleName)) {
      List<DdColumn> extraList = new ArrayList<DdColumn>();
      // The desc column of the coremoltiflowref dictionary table is the template for both new
      // columns.
      DdColumn tempColumn = CawGlobal.getDDTable("coremoltiflowref").getColumn().get("desc");

      // Each new column is built from the template with ClassLib.copyObject and then given its own
      // name and message key.
      DdColumn srcColumn = ClassLib.copyObject(tempColumn);
      srcColumn.setName("srcDesc");
      srcColumn.setMess("#ce01_core.source# #ce01_core.desc#");

      DdColumn tarColumn = ClassLib.copyObject(tempColumn);
      tarColumn.setName("tarDesc");
      tarColumn.setMess("#ce01_core.target# #ce01_core.desc#");

      extraList.add(srcColumn);
      extraList.add(tarColumn);

      // Keyed by the footer table coremoltiflowreft, where updateExportExtraColumnValue fills
      // srcDesc and tarDesc.
      columns.put("coremoltiflowreft", extraList);
    }

    return columns;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void updateExportExtraColumnValue(SqlEntity entity, DataExportConfig exportConfig) {
    // Fills the srcDesc and tarDesc columns declared by getExportExtraColumn. Any other module
    // returns at once.
    String moduleName = entity.getModuleType();
    if (!MacUtil.matchAppModule(moduleName, "ce01_core")) {
      return;
    }

    if ("coreMultiFlowRef".equals(moduleName)) {
      SqlTable mainTable = entity.getMainData();
      SqlTable footerTable = entity.getData("coremoltiflowreft");
      // With no footer rows there are no ids to look up.
      if (footerTable == null || footerTable.size() <= 0) {
        return;
      }

      // Source and target ids are gathered into comma lists so that one search per side fetches
      // every description.
      String srcIds = "";
      String tarIds = "";
      long srcBeId = mainTable.getLong(1, "srcBeId");
      long tarBeId = mainTable.getLong(1, "tarBeId");
      String refModule = mainTable.getValueStr(1, "refModule");

      Map<Long, List<Integer>> srcMap = new HashMap<Long, List<Integer>>();
      Map<Long, List<Integer>> tarMap = new HashMap<Long, List<Integer>>();
      for (Iterator<?> iterator = footerTable.iterator(); iterator.hasNext(); ) {
        int rec = (Integer) iterator.next();
        // A comma goes before each id except the one on row 1. Rows 1 and 2 with srcId 5 and 7
        // give "5,7".
        if (rec > 1) {
          srcIds = srcIds + ",";
          tarIds = tarIds + ",";
        }
        long srcId = footerTable.getLong(rec, "srcId");
        long tarId = footerTable.getLong(rec, "tarId");
        srcIds = srcIds + srcId;
        tarIds = tarIds + tarId;

        // Maps each id to every footer row that uses it, so one search result fills all of those
        // rows. srcId 5 on rows 1 and 3 gives {5: [1, 3]}.
        List<Integer> srcList = ListLib.newList();
        List<Integer> tarList = ListLib.newList();
        if (srcMap.containsKey(srcId)) {
          srcList = srcMap.get(srcId);
        }

        if (tarMap.containsKey(tarId)) {
          tarList = tarMap.get(tarId);
        }

        srcList.add(rec);
        tarList.add(rec);

        srcMap.put(srcId, srcList);
        tarMap.put(tarId, tarList);
      }

      List<FormatCond> appendConds = new ArrayList<FormatCond>();
      appendConds.add(MacUtil.simpleCond("id", "in", srcIds));
      // Source records are searched in refModule under srcBeId from the main row, not under the
      // export's beId.
      SqlTable myTable =
          MacEJBLib.getMacSearchEJB()
              .searchData(Long.valueOf(srcBeId), refModule, (List<String>) null, appendConds);
      if (myTable != null && myTable.size() > 0) {
        for (Iterator<?> iterator = myTable.iterator(); iterator.hasNext(); ) {
          int index = (Integer) iterator.next();
          long srcId = myTable.getLong(index, "id");
          String srcDesc = "";
          // A language-specific desc__lang column is used before plain desc. With neither column
          // the description is empty.
          if (myTable.isFieldExist("desc__lang")) {
            srcDesc = myTable.getValueStr(index, "desc__lang");
          } else if (myTable.isFieldExist("desc")) {
            srcDesc = myTable.getValueStr(index, "desc");
          }

          if (srcMap.containsKey(srcId)) {
            List<Integer> recList = srcMap.get(srcId);
            for (int rec : recList) {
              footerTable.setValue(rec, "srcDesc", srcDesc);
            }
          }
        }
      }

      // The condition list is reused, so it is cleared before the target search, which runs under
      // tarBeId.
      appendConds.clear();
      appendConds.add(MacUtil.simpleCond("id", "in", tarIds));
      myTable =
          MacEJBLib.getMacSearchEJB()
              .searchData(Long.valueOf(tarBeId), refModule, (List<String>) null, appendConds);
      if (myTable != null && myTable.size() > 0) {
        for (Iterator<?> iterator = myTable.iterator(); iterator.hasNext(); ) {
          int index = (Integer) iterator.next();
          long tarId = myTable.getLong(index, "id");
          String tarDesc = "";
          if (myTable.isFieldExist("desc__lang")) {
            tarDesc = myTable.getValueStr(index, "desc__lang");
          } else if (myTable.isFieldExist("desc")) {
            tarDesc = myTable.getValueStr(index, "desc");
          }

          if (tarMap.containsKey(tarId)) {
            List<Integer> recList = tarMap.get(tarId);
            for (int rec : recList) {
              footerTable.setValue(rec, "tarDesc", tarDesc);
            }
          }
        }
      }
    }
  }

  /**
   * Lists check fields for every business rule of the module, plus one field per configured rule
   * row in bsrulet. If the rule EJB is missing, the list is empty.
   */
  public List<DynamicField> extendDynamicField(String moduleName) {

    if (!MacUtil.matchAppModule(moduleName, "ce01_core")) {
      return null;
    }
    List<DynamicField> bsField = new ArrayList<DynamicField>();
    BsRuleLocal rule = MacCheckerUtil.getBsRuleEJB();
    if (rule != null) {
      Map<String, List<Integer>> confMap = new HashMap<String, List<Integer>>();
      // Only rows with a non-zero confNo are configured variants. Row numbers are grouped by rule
      // name so each rule's variants can follow it.
      MacQuery query =
          new MacQuery(
              "select beId, bsRule, confNo, `desc`, i18nField from bsrulet where module = :moduleName and confNo != 0");
      query.addParam("moduleName", moduleName);
      SqlTable bsCheck = CawDs.getSqlResult(query);
      if (bsCheck != null && bsCheck.size() > 0) {
        for (Iterator<?> iterator = bsCheck.iterator(); iterator.hasNext(); ) {
          int rec = (Integer) iterator.next();

          String bsRule = bsCheck.getValueStr(rec, "bsRule");

          List<Integer> recList = ListLib.newList();
          if (confMap.containsKey(bsRule)) {
            recList = confMap.get(bsRule);
          }

          recList.add(rec);
          confMap.put(bsRule, recList);
        }
      }

      List<BsRuleItem> ruleList = rule.getBsRules(moduleName);
      for (BsRuleItem item : ruleList) {
        // Each rule gets a field keyed by its own key, and its configured variants come right
        // after it.
        bsField.add(new DynamicField(item.getKey(), "check", item.getMess()));
        String bsRule = item.getName();

        if (confMap.containsKey(bsRule)) {
          List<Integer> recList = confMap.get(bsRule);
          for (int rec : recList) {
            // Variant keys join module, rule, confNo and beId. Module pro, rule R1, confNo 2 and
            // beId 3 give "pro_R1_2_3".
            String key =
                moduleName
                    + "_"
                    + bsRule
                    + "_"
                    + bsCheck.getValueStr(rec, "confNo")
                    + "_"
                    + bsCheck.getValueStr(rec, "beId");
            // The label comes from the desc column of the bsrulet row, read through getConfMess.
            String mess = BsRuleCheckerUtil.getConfMess(bsCheck, rec, "desc");
            bsField.add(new DynamicField(key, "check", mess));
          }
        }
      }
    }
    return bsField;
  }

  /**
   * Builds the same check fields as extendDynamicField, but with values. true means the rule check
   * returned a message for this entity.
   */
  public List<DynamicField> dynamicFieldCurrentValue(String moduleName, SqlEntity data) {

    if (!MacUtil.matchAppModule(moduleName, "ce01_core")) {
      return null;
    }

    List<String> keyList = new ArrayList<String>();
    List<DynamicField> bsField = new ArrayList<DynamicField>();
    BsRuleLocal rule = MacCheckerUtil.getBsRuleEJB();
    if (rule != null) {

      // A main table without beId uses 0, and rules are then read for beId 0.
      Long beId = 0L;
      if (data.getMainData().isFieldExist("beId")) {
        beId = data.getMainData().getLong(1, "beId");
      }
      List<BsRuleItem> ruleList = rule.getBsRules(beId, moduleName);
      for (BsRuleItem item : ruleList) {
        String key = item.getKey();
        // Keys that do not end in "0" get the beId added. With beId 3, key "x_5" becomes "x_5_3"
        // and "x_0" stays as it is.
        if (!key.endsWith("0")) {
          key = key + "_" + beId;
        }
        DynamicField field = new DynamicField(key, "check", item.getMess());
        field.setValue(false);
        keyList.add(key);
        // The check is run with the rule's own key, not the suffixed key stored in the field.
        CheckMsg msg = rule.chkBsRules(moduleName, item.getKey(), data);
        if (msg != null) {
          field.setValue(true);
        }
        bsField.add(field);
      }
      // Rules known for the module but not yet listed are added with the value false.
      ruleList = rule.getBsRules(moduleName);
      for (BsRuleItem item : ruleList) {
        if (!keyList.contains(item.getKey())) {
          DynamicField field = new DynamicField(item.getKey(), "check", item.getMess());
          field.setValue(false);
          bsField.add(field);
        }
      }
      // Configured bsrulet variants with no field yet are added with false. Their keys use the
      // same format as in extendDynamicField.
      StringBuilder sb = new StringBuilder();
      sb.append(" select beId, bsRule, confNo, `desc`, i18nField ");
      sb.append(" from bsrulet");
      sb.append(" where module = :moduleName ");
      sb.append(" and confNo != 0 ");
      MacQuery query = new MacQuery(sb.toString());
      query.addParam("moduleName", moduleName);
      SqlTable bsCheck = CawDs.getSqlResult(query);
      if (bsCheck != null && bsCheck.size() > 0) {
        for (Iterator<?> iterator = bsCheck.iterator(); iterator.hasNext(); ) {
          int rec = (Integer) iterator.next();
          String key =
              moduleName
                  + "_"
                  + bsCheck.getValueStr(rec, "bsRule")
                  + "_"
                  + bsCheck.getValueStr(rec, "confNo")
                  + "_"
                  + bsCheck.getValueStr(rec, "beId");
          if (!keyList.contains(key)) {
            String mess =
                BsRuleCheckerUtil.getConfMess(bsCheck, rec, "desc");
            DynamicField field = new DynamicField(key, "check", mess);
            field.setValue(false);
            bsField.add(field);
          }
        }
      }
    }
    return bsField;
  }

  public void handlePdfEmailDto(PdfEmailDto emailDto, Set<Long> ids, String moduleName, String menuCode, long beId) {

    if (!MacUtil.matchAppModule(moduleName, "ce01_core")) {
      return;
    }

    // The main table name goes straight into the SQL, so a module without a main table stops here.
    Module module = CawGlobal.getModule(moduleName);
    if (module == null || StringLib.isEmpty(module.getMainTable())) {
      return;
    }
    // The list starts with -1 so find_in_set always has a value, even for empty ids. ids {4, 9}
    // give "-1,4,9".
    String idstr = "-1";
    for (Long id : ids) {
      idstr += "," + id;
    }
    MacQuery query =
        new MacQuery("select * from " + module.getMainTable() + " where find_in_set(id, :idstr)");

    query.addParam("idstr", idstr);
    SqlTable mainData = CawDs.getSqlResult(query);
    if (mainData == null || mainData.size() == 0) {
      return;
    }
    // Each call adds addresses from one related table, when the main data has the matching id
    // column.
    sendTo(emailDto, mainData, "cus", "cusId");
    sendTo(emailDto, mainData, "ven", "venId");
    sendTo(emailDto, mainData, "staff", "staffId");
    sendTo(emailDto, mainData, "dept", "cnDeptId");
    sendTo(emailDto, mainData, "virdept", "virDeptId");
  }

  private void sendTo(PdfEmailDto emailDto, SqlTable mainData, String keyTable, String keyField) {
    // The main data lacks this id column, so this kind of recipient is skipped.
    if (!mainData.isFieldExist(keyField)) {
      return;
    }
    // Every main row adds its value, including 0, after the leading -1.
    StringBuffer keyIds = new StringBuffer("-1");
    for (int i = 1; i <= mainData.size(); i++) {
      keyIds.append("," + mainData.getLong(i, keyField));
    }
    String sql =
        " select distinct id, email from " + keyTable + " where find_in_set(id, :keyIds1) and email != '' ";
    // For cus and ven, addresses also come from non-expired rows of the related "t" table, matched
    // by hId.
    if (MacUtil.isIn(keyTable, new String[] {"cus", "ven"})) {
      sql += " union all select distinct id, email from " + keyTable + "t where find_in_set(hId, :keyIds2) and email != '' and expired = 0";
    }
    MacQuery query = new MacQuery(sql);
    query.addParam("keyIds1", keyIds.toString());
    // keyIds2 is bound every time, even when the SQL has no union part that uses it.
    query.addParam("keyIds2", keyIds.toString());
    SqlTable myTable = CawDs.getSqlResult(query);
    if (myTable == null || myTable.size() == 0) {
      return;
    }
    // Addresses go straight into the DTO's own set, so addresses already in it from earlier calls
    // are not added twice.
    Set<String> addressSet = emailDto.getAddressSet();
    for (int i = 1; i <= myTable.size(); i++) {
      String addr = myTable.getString(i, "email");
      if (!addressSet.contains(addr)) {
        addressSet.add(addr);
      }
    }
  }

  public void sortBatchDeleteData(SqlTable deleteData, String menuCode, String moduleName, long beId) {
    if (!MacUtil.matchAppModule(moduleName, "ce01_core")) {
      return;
    }
    // Only account deletes are reordered. Each row gets its parent account id so the rows can be
    // sorted by it.
    if (moduleName.equals("account")) {
      deleteData.addField(new SqlTableField("upLvlAccId", Long.class));
      StringBuffer ids = new StringBuffer("-1");
      for (int i = 1; i <= deleteData.size(); i++) {
        ids.append("," + deleteData.getLong(i, "id"));
      }
      // Only chacc rows with a parent above 0 come back. Rows without one keep the empty value of
      // the added column.
      SqlTable account =
          CawDs.getSqlResult(
              "select id, upLvlAccId from chacc where find_in_set(id,'"
                  + ids
                  + "') and upLvlAccId > 0;");

      if (account != null && account.size() > 0) {
        for (int i = 1; i <= account.size(); i++) {
          // seek matches on id and gives the row in deleteData, or 0 or less when none matches.
          int index = MacSqlTableLib.seek(deleteData, new String[] {"id"}, account, i);
          if (index > 0) {
            deleteData.setValue(index, "upLvlAccId", account.getValue(i, "upLvlAccId"));
          }
        }
      }
      // Rows are sorted by upLvlAccId, with false passed as the order flag.
      MacSqlTableLib.changeOrder(deleteData, "upLvlAccId", false);
    }
  }

  /** Blocks batch submission of records that fail the lock date check. */
  @Override
  public Map<Long, CheckMsg> beforeBactchAction(String moduleName, String action, Set<Long> ids, long beId) {
    // The adapter runs first. For modules outside ce01_core its result is thrown away and null is
    // returned.
    Map<Long, CheckMsg> result = super.beforeBactchAction(moduleName, action, ids, beId);

    if (!MacUtil.matchAppModule(moduleName, "ce01_core")) {
      return null;
    }

    // Only submit is checked. For other actions the adapter's result is returned unchanged.
    if ("submit".equals(action)) {
      SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
      // Without the entity EAO no record can be loaded, so the error is logged and no ids are
      // blocked.
      if (curdEao == null) {
        CawLog.error("SqlEntityEAOLocal is null");
        return null;
      }
      // Each id is loaded and checked one at a time. Ids whose entity cannot be loaded are left
      // unblocked.
      for (Long id : ids) {
        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(id);
        SqlEntity moduleEntity = curdEao.loadEntity(readParam);
        if (moduleEntity != null) {
          // A non-null message means the record fails the lock date check and is stored under its
          // id.
          CheckMsg msg = LockDateUtil.checkEntity(moduleName, moduleEntity, CoreError.FROZENSUBMITRROR);
          if (msg != null) {
            // The adapter may return null, so the result map is created on the first failure.
            if (result == null) {
              result = new HashMap<Long, CheckMsg>();
            }
            result.put(id, msg);
          }
        }
      }
    }

    return result;
  }

  public void handlerEntityBeforeImport(SqlEntity entity, boolean save, long beId,
                                        DataImportConfig dataImportConfig) {
    // This hook has no ce01_core check. It acts on any module that sets the import DTOs.
    String moduleName = entity.getModuleType();
    Module module = CawGlobal.getModule(moduleName);

    Object dtoObj = dataImportConfig.getParamMap().get("reloadRateDto");
    SqlTable main = entity.getMainData();
    if (dtoObj != null && dtoObj instanceof ReloadRateImportDto) {
      ReloadRateImportDto reloadRateDto = (ReloadRateImportDto) dtoObj;
      if (reloadRateDto != null) {
        if (module != null) {
          boolean reloadRate = reloadRateDto.isReloadRate();
          // The rate is reset only when the import asks to reload rates and the main table has a
          // rate column.
          if (reloadRate && main.isFieldExist("rate")) {
            long domCurId = MacUtil.getDomCurId(beId);
            long curId = main.getLong(1, "curId");
            boolean isDomCur = (curId == domCurId) ? true : false;
            // No currency gives rate 0 and the domestic currency gives 1. Any other currency takes
            // openRate from the rate lookup for the current user and tDate, or 0 when none is
            // found.
            if (curId == 0) {
              main.setDouble(1, "rate", 0.0);
            } else if (isDomCur) {
              main.setValue(1, "rate", 1);
            } else {
              ErpQueryLocal local = MacEJBLib.getQueryEJB();
              SqlTable rateInfo =
                  local.getRate(
                      CawContext.getUser().getUid(),
                      curId,
                      domCurId,
                      main.getValueStr(1, "tDate"));
              if (rateInfo != null && rateInfo.size() > 0) {
                main.setValue(1, "rate", rateInfo.getValue(1, "openRate"));
              } else {
                main.setValue(1, "rate", 0);
              }
            }
          }
        }
      }
    }

    // Only cus and ven records that already have an id are compared with their stored account row.
    if (MacUtil.isIn(moduleName, new String[] {"cus", "ven"})) {
      long id = main.getLong(1, "id");
      if (id > 0) {

        Object resetPostClDtoObj = dataImportConfig.getParamMap().get("resetPostClDto");
        if (resetPostClDtoObj != null && resetPostClDtoObj instanceof ResetPostClImportDto) {
          ResetPostClImportDto resetPostClDto = (ResetPostClImportDto) resetPostClDtoObj;
          if (resetPostClDto != null) {
            if (module != null) {
              boolean resetPostCL = resetPostClDto.isResetPostCL();
              if (resetPostCL) { //when importing the cus/ven, if the import haveing been ticked to reset the postCl and the curId of importing record and the existing record for its account is different, amend the postCl to 0.
                String accTableName = "";
                if (MacUtil.isIn(moduleName, new String[] {"cus"})) {
                  accTableName = "cusacc";
                } else if (MacUtil.isIn(moduleName, new String[] {"ven"})) {
                  accTableName = "venacc";
                }
                if (!accTableName.isEmpty()) {
                  SqlTable acc = entity.getData(accTableName);
                  // The stored account row is read by hId. Only row 1 of the stored and imported
                  // account tables is compared.
                  SqlTable oldAcc = CawDs.getSqlResult("select id, curId, iPostCl, ePostCl from " + accTableName + " where hId = " + id + ";");

                  if (oldAcc != null && oldAcc.size() > 0) {
                    if (acc.getLong(1, "curId") != oldAcc.getLong(1, "curId")) {
                      acc.setValue(1, "iPostCl", 0);
                      acc.setValue(1, "ePostCl", 0);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Lists the proco columns left out of share-status handling: venId and locId for pro, locId for
   * loc, venId for ven. Everything else gives false.
   */
  public boolean skipColumnShareSatus(String moduleName, FmDataStatus fds, String table, String column) {
    if ("pro".equals(moduleName)) {
      if ("proco".equals(table) && (MacUtil.isIn(column, new String[] {"venId", "locId"}))) {
        return true;
      }
    } else if ("loc".equals(moduleName)) {
      if ("proco".equals(table) && (MacUtil.isIn(column, new String[] {"locId"}))) {
        return true;
      }
    } else if ("ven".equals(moduleName)) {
      if ("proco".equals(table) && (MacUtil.isIn(column, new String[] {"venId"}))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public CheckMsg changeBeShareStatus(String module, FmDataStatus fds) {
    // Blocks the change when pro would become separate while ven is separate, or ven would become
    // shared while pro is shared. In both cases the check applies only if some proco row has a
    // default vendor.
    if (("pro".equals(module) && fds.isSeparate() && MacUtil.isBESeparate("ven"))
        || ("ven".equals(module) && !fds.isSeparate() && !MacUtil.isBESeparate("pro"))) {
      String sql = "select a.id from pro a, proco b where a.id > 0 and a.id = b.hId and b.venId > 0;";
      SqlTable pro = CawDs.getResult(sql);
      if (pro != null && pro.size() > 0) {
        CheckMsg msg = new CheckMsg();
        msg.setPass(false);
        msg.setType(MsgType.Error);
        // The warning text has %field% replaced by the default-vendor label.
        String mess = CawGlobal.getMess("ce01_core.proBeSepFkWarm").replace("%field%", CawGlobal.getMess("ce01_core.defVen"));
        msg.setInfo(mess);
        msg.setInfo_desc(mess);
        return msg;
      }
    }
    // The same guard for locations. It runs only when the vendor check passed, so at most one
    // error is returned.
    if (("pro".equals(module) && fds.isSeparate() && MacUtil.isBESeparate("loc"))
        || ("loc".equals(module) && !fds.isSeparate() && !MacUtil.isBESeparate("pro"))) {
      String sql = "select a.id from pro a, proco b where a.id > 0 and a.id = b.hId and b.locId > 0;";
      SqlTable pro = CawDs.getResult(sql);
      if (pro != null && pro.size() > 0) {
        CheckMsg msg = new CheckMsg();
        msg.setPass(false);
        msg.setType(MsgType.Error);
        String mess = CawGlobal.getMess("ce01_core.proBeSepFkWarm").replace("%field%", CawGlobal.getMess("ce01_core.defLoc"));
        msg.setInfo(mess);
        msg.setInfo_desc(mess);
        return msg;
      }
    }

    // With no conflicting proco rows, the adapter decides.
    return super.changeBeShareStatus(module, fds);
  }

  /**
   * No ce01_core check is made here. The cached list of reference tables per module decides the
   * result, and null comes back when there is none.
   */
  @SuppressWarnings("unchecked")
  public Map<String, List<DdColumn>> getExtraColUdfUpdate(String moduleName) {

    List<String> udfUpdateVirRefTables = (List<String>) CawCache.getObject(
        "erp_udfUpdateVirRefTables", moduleName);

    if (udfUpdateVirRefTables != null && udfUpdateVirRefTables.size() > 0) {
      Map<String, List<DdColumn>> extraMap = new HashMap<String, List<DdColumn>>();
      for (String refTableName : udfUpdateVirRefTables) {

        // Each reference table has a virtual table. Columns of the reference table that are not in
        // the virtual table are listed under the virtual table's name.
        String virTableName = UdfUpdateVirUtil.getUdfUdpateVirTableName(refTableName);

        // Both table definitions are taken with ClassLib.copyObject before their column maps are
        // read.
        DdTable virTable = ClassLib.copyObject(CawGlobal.getDDTable(virTableName));
        DdTable bomTable = ClassLib.copyObject(CawGlobal.getDDTable(refTableName));
        Map<String, DdColumn> tableEntry = bomTable.getColumn();
        List<DdColumn> extraList = new ArrayList<DdColumn>();
        for (String columnName : tableEntry.keySet()) {
          if (!virTable.getColumn().containsKey(columnName)) {
            extraList.add(tableEntry.get(columnName));
          }
        }
        extraMap.put(virTableName, extraList);
      }
      return extraMap;
    }
    return null;
  }
}
