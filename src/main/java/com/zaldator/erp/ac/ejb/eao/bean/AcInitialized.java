/*
 * Prepares the accounting module when the server starts, through contextInitialized, which runs a
 * fixed sequence of private steps. Menu entries are pruned by feature flags, and a default
 * analysis-code header is ensured along with one setting row per analysis-code number. Search and
 * data-dictionary entries are then derived from those settings, and the v_aicodeN views are
 * created. Six named caches are registered before reInitAllCache reloads the finance caches and
 * rebuilds the debtor and creditor views, after which access switches, a default maint row and
 * finance editor reports are set up.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.zaldator.CawConfig;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.AccessControlLocal;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.ejb.checker.AcUdfEditorChecker;
import com.zaldator.erp.ac.ejb.cluster.FinanceCacheLib;
import com.zaldator.erp.ac.ejb.util.AcEJBUtil;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.ErpServerInitialized;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.fde.Ec;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Ehcache;

public class AcInitialized implements ErpServerInitialized {

  /**
   * createAICode runs before initCache and reInitAllCache, so the aicodesetting rows and v_aicodeN
   * views it writes already exist when the finance caches are reloaded.
   */
  @Override
  public void contextInitialized() {
    initFlag();
    createAICode();
    initCache();
    reInitAllCache();
    initViewJLCache();
    AcEJBUtil.updateAnalysisCodeMess();
    createDefaultMaintRecord();
    restoreAcUdfEditorReportFormat();
  }

  /**
   * Each cache is registered only when absent, so running this again leaves existing caches and
   * their contents in place. The two voucher generation rule caches get 100000 as the second
   * argument, and the other four get 1000.
   */
  private void initCache() {
    if (!CawCache.isCacheExist("ac_aiCodeSetting"))
      CawCache.addSelfPopulatingCache("ac_aiCodeSetting", 1000, 0, false, new CawCacheEntryFactory());
    if (!CawCache.isCacheExist("ac_financeSetting"))
      CawCache.addSelfPopulatingCache("ac_financeSetting", 1000, 0, false, new CawCacheEntryFactory());
    if (!CawCache.isCacheExist("ac_voucherGenerationRule"))
      CawCache.addSelfPopulatingCache("ac_voucherGenerationRule", 100000, 0, false, new CawCacheEntryFactory());
    if (!CawCache.isCacheExist("ac_voucherGenerationRuleSet"))
      CawCache.addSelfPopulatingCache("ac_voucherGenerationRuleSet", 100000, 0, false, new CawCacheEntryFactory());
    if (!CawCache.isCacheExist("ac_bsFlowSrcSetting"))
      CawCache.addSelfPopulatingCache("ac_bsFlowSrcSetting", 1000, 0, false, new CawCacheEntryFactory());
    if (!CawCache.isCacheExist("ac_batchGenJlOption"))
      CawCache.addSelfPopulatingCache("ac_batchGenJlOption", 1000, 0, false, new CawCacheEntryFactory());
  }

  /**
   * Ensures an aicodeconfig header exists, creating it with a white-list row if needed. It then
   * adds an aicodesetting row for every code number from 1 to numAICode that the header lacks. For
   * example, with numAICode 3 and existing rows "1" and "3", only "2" is inserted, with source
   * "analy2" and itemNo "     2" (left-padded to width 6).
   */
  private void createAICode() {
    SqlTableCurdEAO stEAO = new SqlTableCurdEAO();
    SqlTable defaultAICodeConfig = CawDs.getSqlResult("select id from aicodeconfig where id != 0");
    long aiCodeConfigCodeId = 0;
    if(defaultAICodeConfig != null && defaultAICodeConfig.size() > 0) {
      // SqlTable rows are 1-based; when several headers match, the first row returned is used.
      aiCodeConfigCodeId = defaultAICodeConfig.getLong(1, "id");
    }
    else {
      SqlTable aiCodeConfigTable = stEAO.getEmptyTable("aicodeconfig");
      SqlTable aiCodeConfig_whiteTable = stEAO.getEmptyTable("aicodeconfig_white");
      aiCodeConfigTable.addRow();
      aiCodeConfigTable.setLong(1, "createUid", 0L);
      aiCodeConfigTable.setLong(1, "lastModifyUid", 0L);
      List<String> fields = ListLib.newList();
      fields.add("lastModifyUid");
      fields.add("createUid");
      StUpdateParam param = new StUpdateParam();
      param.setTableName("aicodeconfig");
      param.setData(aiCodeConfigTable);
      param.setFields(fields);
      try {
        // save returns the new row id. If it throws, the id stays 0, and both the white list and
        // the setting fill-in below are skipped.
        aiCodeConfigCodeId = stEAO.save(param);
        if(aiCodeConfigCodeId != 0) {
          // add white list
          aiCodeConfig_whiteTable.clear();
          // The white-list row links the new header to roleId "0".
          int rowIndex = aiCodeConfig_whiteTable.addRow();
          aiCodeConfig_whiteTable.setValue(rowIndex, "hId", aiCodeConfigCodeId);
          aiCodeConfig_whiteTable.setValue(rowIndex, "roleId", "0");
          fields = ListLib.newList();
          fields.add("hId");
          fields.add("roleId");
          param = new StUpdateParam();
          param.setTableName("aicodeconfig_white");
          param.setData(aiCodeConfig_whiteTable);
          param.setFields(fields);
          try {
            stEAO.save(param);
          } catch (SQLException e) {
            CawLog.logException(e);
          }
        }
      }catch (SQLException e) {
        CawLog.logException(e);
      }
    }

    // Runs for both an existing header and a newly created one, so start-up also fills gaps left
    // by earlier runs.
    if (aiCodeConfigCodeId != 0) {
      List<String> existsAICodeSetting = ListLib.newList();
      // Codes are held as strings so they compare equal to the aiCode values read back with
      // getValueStr.
      for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
        existsAICodeSetting.add(ConvertLib.toString(Integer.valueOf(i)));
      }
      SqlTable defaultAICodeSetting = CawDs.getSqlResult("select aiCode from aicodesetting where hId = " + aiCodeConfigCodeId);
      if(defaultAICodeSetting != null && defaultAICodeSetting.size() > 0) {
        for(int i = 1; i <= defaultAICodeSetting.size(); i++) {
          String aiCode = defaultAICodeSetting.getValueStr(i, "aiCode");
          if(existsAICodeSetting.contains(aiCode)) {
            existsAICodeSetting.remove(aiCode);
          }
        }
      }
      if(existsAICodeSetting != null && existsAICodeSetting.size() > 0) {
        SqlTable aiCodeSettingTable = stEAO.getEmptyTable("aicodesetting");
        for(int index = 0;index < existsAICodeSetting.size();index++) {
          // The table is cleared on every pass, so each save inserts exactly one row. A failed
          // insert is logged and the loop goes on with the next code.
          aiCodeSettingTable.clear();
          int i = aiCodeSettingTable.addRow();
          aiCodeSettingTable.setValue(i, "hId", aiCodeConfigCodeId);
          aiCodeSettingTable.setValue(i, "needValidate", 1);
          aiCodeSettingTable.setValue(i, "aiCode", existsAICodeSetting.get(index));
          aiCodeSettingTable.setValue(i, "source", "analy" + existsAICodeSetting.get(index));
          aiCodeSettingTable.setValue(i, "itemNo", StringLib.padl(existsAICodeSetting.get(index) + "", 6, ' '));
          aiCodeSettingTable.setValue(i, "selectCols", "code,desc");
          List<String> fields = ListLib.newList();
          fields.add("hId");
          fields.add("needValidate");
          fields.add("aiCode");
          fields.add("source");
          fields.add("itemNo");
          fields.add("selectCols");
          StUpdateParam param = new StUpdateParam();
          param.setTableName("aicodesetting");
          param.setData(aiCodeSettingTable);
          param.setFields(fields);
          try {
            stEAO.save(param);
          } catch (SQLException e) {
            CawLog.logException(e);
          }
        }
      }
    }

    // Reads settings for every header with a non-zero id, not only the header handled above.
    SqlTable defaultAICodeSetting = CawDs.getSqlResult("select id, aiCode, source, selectCols, dependCol, dependAiCode from aicodesetting where id != 0");
    if (defaultAICodeSetting != null && defaultAICodeSetting.size() > 0) {
      for (int j = 1; j <= defaultAICodeSetting.size(); j++) {
        String source = defaultAICodeSetting.getValueStr(j, "source");
        String aiCode = defaultAICodeSetting.getValueStr(j, "aiCode");
        if (!StringLib.isEmpty(source)) {
          // The search info is copied so the cached original under its source name stays
          // unchanged. The dependent-field format is added only to the copy, which is stored under
          // "aiCode" plus the code.
          StSearchInfo search = (StSearchInfo) CawCache.getObject(StSearchInfo.CACHE_KEY, source);
          if (search != null) {
            StSearchInfo copy = ClassLib.copyObject(search);
            copy.setName("aiCode" + aiCode);
            AiCodeSettingUtil.addLookupFormatDependField(defaultAICodeSetting, j, copy);
            CawCache.putObject(StSearchInfo.CACHE_KEY, "aiCode" + aiCode, copy);
          }
        }
      }

      // Indexes the settings by aiCode text; seek returns the matching row number, or a value not
      // above 0 when there is no match.
      TableStaticIndexAdapter aiCodeTableIndex = new TableStaticIndexAdapter(defaultAICodeSetting) {
        public String getIndexKey() {
          return src.getValueStr(srcRow, "aiCode");
        }
      };

      aiCodeTableIndex.action();
      // Each code starts mapped to "analyN" and is replaced by its module's main table when the
      // setting's source resolves to a module.
      Map<Integer, String> aiCodeString = new HashMap();
      for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
        aiCodeString.put(i, "analy" + i);
      }
      for (Map.Entry<Integer, String> entry : aiCodeString.entrySet()) {
        int aiCode = entry.getKey();
        int myIndex = aiCodeTableIndex.seek(aiCode + "");
        if (myIndex > 0) {
          String curModuleCode = defaultAICodeSetting.getString(myIndex, "source");
          // A "beId" source is resolved through the "dept" module.
          if (curModuleCode.equals("beId"))
            curModuleCode = "dept";
          Module module = CawGlobal.getModule(curModuleCode);
          if(module != null) {
            String curTableName = module.getMainTable();
            aiCodeString.put(aiCode, curTableName);

            DdTable table = null;
            // The cached dictionary entry for view v_aicodeN has its columns replaced by those of
            // the module's main table. When that table has no cached entry, the view's columns are
            // left as they were.
            DdTable aiCodeTable = (DdTable) CawCache.getObject("ddCache", "v_aicode" + aiCode);
            if (CawCache.getObject("ddCache", curTableName) != null)
              table = (DdTable) CawCache.getObject("ddCache", curTableName);

            if (table != null) {
              aiCodeTable.getColumn().clear();
              aiCodeTable.getColumn().putAll(table.getColumn());
            }
          }
        }
      }

      String dbName = CawLib.getConfig("caw.database.dbname");
      String viewNames = "";
      // Builds a quoted list for the IN clause; with numAICode 2 it becomes "'v_aicode1',
      // 'v_aicode2'".
      for(int i = 1; i <= ErpStaticVar.AICode.numAICode;i++) {
        viewNames = viewNames + (StringLib.isEmpty(viewNames) ? "'v_aicode" + i + "'" : ", 'v_aicode" + i + "'");
      }

      // Matches only views in the schema named by caw.database.dbname.
      SqlTable isViewExists = CawDs.getSqlResult("select * from information_schema.VIEWS where TABLE_NAME in (" + viewNames + ") AND TABLE_SCHEMA = '" + dbName + "'");
      for (int i = 1; i <= isViewExists.size(); i++) {
        String tableName = isViewExists.getString(i,"TABLE_NAME");
        ConvertLib.toInteger(tableName.substring("v_aicode".length(), tableName.length())).intValue();
      }

      // Each setting with a source that resolves to a module gets its view SQL from FinanceUtil,
      // with selectCols split on commas as the extra fields.
      for (int j = 1; j <= defaultAICodeSetting.size(); j++) {
        String source = defaultAICodeSetting.getValueStr(j, "source");
        Integer aiCode = defaultAICodeSetting.getInteger(j, "aiCode");
        List<String> extraFieldList = new ArrayList<>();
        String strSelectCols = defaultAICodeSetting.getString(j, "selectCols");
        StringLib.split(extraFieldList, strSelectCols, ",");
        if(!StringLib.isEmpty(source)) {
          if(source.equals("beId"))
            source = "dept";
          Module module = CawGlobal.getModule(source);
          if(module != null) {
            String curTableName = module.getMainTable();
            String sql = FinanceUtil.createAICodeViewSql(aiCode, curTableName, extraFieldList);
            // The SQL runs only for codes from 1 to numAICode, since those are the map keys, and
            // only when caw.ap.skip.sycnDB is not enabled.
            if (aiCodeString.containsKey(aiCode) && !Ec.cb("caw.ap.skip.sycnDB"))
              CawDs.getSqlResult(sql);
          }
        }
      }
      // put v_aicode into dd
      FinanceUtil.changeAnalyDependtDatadict(defaultAICodeSetting);
    }
  }

  /**
   * Does nothing unless the ac_aiType cache exists. Each cached AIType adds an option to the
   * cAIType or dAIType pattern, or to both when it is both creditor and debtor, and contributes
   * one SELECT over its module's main table. The SELECTs are then joined into the v_creditorcode
   * and v_debtorcode views.
   */
  private void loadAIType() {
    if (CawCache.isCacheExist("ac_aiType")) {
      Ehcache cache = CawCache.getCache("ac_aiType");

      String dAICodeSql = "";
      String cAICodeSql = "";
      List<Object> ob = cache.getKeys();

      for (Object obKey : ob) {
        AIType aiType = (AIType) CawCache.getObject("ac_aiType", obKey.toString());
        // Types whose module is not found still get a pattern option but add no SELECT to the
        // view.
        if (aiType.isCreditorType()) {
          OptionsPattern pattern = (OptionsPattern) CawGlobal.getPattern("cAIType");
          OptionItem opt = new OptionItem();
          opt.setLabel(aiType.getMessCode());
          opt.setValue(aiType.getModule());

          pattern.getItems().add(opt);
          // The pattern is written back to patternCache after each added option.
          CawCache.putObject("patternCache", "cAIType", pattern);
          String moduleName = aiType.getModule();
          Module module = CawGlobal.getModule(moduleName);
          if (module != null) {
            String mainTableName = module.getMainTable();
            String aiTypeMess = CawGlobal.getMess(aiType.getMessCode());
            // For module m with main table t, this yields "select beId, 'm' as AIType, '<message>'
            // as AITypeMess, a.id, a.code, a.desc from t a".
            String sql = "select beId, '" + moduleName + "' as AIType, '" + aiTypeMess + "' as AITypeMess,  a.id, a.code, a.desc from " + mainTableName + " a ";
            // poscoreMember rows take their desc column from displayName.
            if ("poscoreMember".equals(moduleName))
              sql = "select beId, '" + moduleName + "' as AIType, '" + aiTypeMess + "' as AITypeMess,  a.id, a.code, a.displayName as 'desc' from " + mainTableName + " a ";
            // The first SELECT stands alone, and each later one is appended with UNION ALL.
            cAICodeSql = cAICodeSql
                + (StringLib.isEmpty(cAICodeSql) ? sql
                : " UNION ALL " + sql);
          }
        }
        if (aiType.isDebtorType()) {
          OptionsPattern pattern = (OptionsPattern) CawGlobal.getPattern("dAIType");
          OptionItem opt = new OptionItem();
          opt.setLabel(aiType.getMessCode());
          opt.setValue(aiType.getModule());

          pattern.getItems().add(opt);
          CawCache.putObject("patternCache", "dAIType", pattern);
          String moduleName = aiType.getModule();
          Module module = CawGlobal.getModule(moduleName);
          if (module != null) {
            String mainTableName = module.getMainTable();
            String aiTypeMess = CawGlobal.getMess(aiType.getMessCode());
            String sql = "select beId, '" + moduleName + "' as AIType, '" + aiTypeMess + "' as AITypeMess, a.id, a.code, a.desc from "
                + mainTableName + " a ";
            if ("poscoreMember".equals(moduleName))
              sql = "select beId, '" + moduleName + "' as AIType, '" + aiTypeMess + "' as AITypeMess,  a.id, a.code, a.displayName as 'desc' from " + mainTableName + " a ";

            dAICodeSql = dAICodeSql
                + (StringLib.isEmpty(dAICodeSql) ? sql
                : " UNION ALL " + sql);
          }
        }
      }

      // View creation is skipped when caw.ap.skip.sycnDB is true. When no type matched, the view
      // is still created with the same six columns, but its WHERE 1 != 1 returns no rows.
      if (!ConvertLib.toBoolean(CawConfig.getConfig("caw.ap.skip.sycnDB"))) {
        if (StringLib.isEmpty(dAICodeSql)) {
          dAICodeSql = "CREATE OR REPLACE VIEW v_debtorcode"
              + " AS SELECT 0 as beId, '' as AIType, '' as AITypeMess, 0 as id, '' as code, '' as 'desc' FROM dual where 1 != 1";
        } else {
          dAICodeSql = "CREATE OR REPLACE VIEW v_debtorcode AS " + dAICodeSql;
        }
        CawDs.getSqlResult(dAICodeSql);
        if (StringLib.isEmpty(cAICodeSql)) {
          cAICodeSql = "CREATE OR REPLACE VIEW v_creditorcode"
              + " AS SELECT 0 as beId, '' as AIType, '' as AITypeMess, 0 as id, '' as code, '' as 'desc' FROM dual where 1 != 1";
        } else {
          cAICodeSql = "CREATE OR REPLACE VIEW v_creditorcode AS " + cAICodeSql;
        }
        CawDs.getSqlResult(cAICodeSql);
      }
    }
  }

  /**
   * loadAIType runs between the finance-setting and voucher-rule reloads. Each FinanceCacheLib
   * call is passed 0.
   */
  private void reInitAllCache() {
    FinanceCacheLib.reInitAICodeSetting(0);
    FinanceCacheLib.reInitFinanceSetting(0);
    loadAIType();
    FinanceCacheLib.reInitVoucherGenerationRule(0);
    FinanceCacheLib.reInitBsFlowSrcSetting(0);
    FinanceCacheLib.reInitBatchGenJlOption(0);
  }

  /**
   * If the JNDI lookup of AccessControlEJB throws, the error is logged and the viewJl switches are
   * left unchanged.
   */
  private void initViewJLCache() {
    AccessControlLocal acEJB = null;
    try {
      acEJB = JNDILocator.getInstance()
          .lookupEJB("AccessControlEJB", AccessControlLocal.class);
    } catch (Exception e) {
      CawLog.logException(e);
    }

    if (acEJB != null) {
      AccessControl ac = acEJB.getAccessControl("viewJl");
      if (ac != null) {
        // All five switches are turned on: access checking plus the role and user white and black
        // lists.
        ac.setUseAccess(true);
        ac.setUseWhiteListRole(true);
        ac.setUseWhiteListUser(true);
        ac.setUseBlackListRole(true);
        ac.setUseBlackListUser(true);
      }
    }
  }

  /**
   * For each disabled flag ("x", "E", "G"), removes the listed menu items from their parent folder
   * and evicts them from menuCache by code.
   */
  private void initFlag() {
    if (!SFUtil.isFlagEnable("x")) {
      MenuItemConfig folder = CawGlobal.getNavMenu("multiFlow");
      MenuItemConfig acFlowMenu = CawGlobal.getNavMenu("acMultiFlow");
      MenuItemConfig jlFlowMenu = CawGlobal.getNavMenu("jlMultiFlow");

      // Under flag "x", items are removed only when the multiFlow folder exists. The cached
      // "sysObject.udfMenu" entry is also evicted here.
      if (folder != null) {
        if (acFlowMenu != null) {
          CawCache.getCache("menuCache").remove(acFlowMenu.getCode());
          folder.removeChild(acFlowMenu);
        }
        if (jlFlowMenu != null) {
          CawCache.getCache("menuCache").remove(jlFlowMenu.getCode());
          folder.removeChild(jlFlowMenu);
        }
        CawCache.getCache("sysObject").remove("sysObject.udfMenu");
      }
    }

    if (!SFUtil.isFlagEnable("E")) {
      // The folders for flags "E" and "G" are looked up, but removal is guarded only by whether
      // each child item exists.
      MenuItemConfig folder = CawGlobal.getNavMenu("financeSetUp");
      MenuItemConfig cashSetMenu = CawGlobal.getNavMenu("cashSet");
      if (cashSetMenu != null) {
        CawCache.getCache("menuCache").remove(cashSetMenu.getCode());
        folder.removeChild(cashSetMenu);
      }
      MenuItemConfig acRepcashMenu = CawGlobal.getNavMenu("acRepcash");
      if (acRepcashMenu != null) {
        CawCache.getCache("menuCache").remove(acRepcashMenu.getCode());
        folder.removeChild(acRepcashMenu);
      }

    }

    if (!SFUtil.isFlagEnable("G")) {
      MenuItemConfig folder = CawGlobal.getNavMenu("generalLedger");
      MenuItemConfig acRepcnMenu = CawGlobal.getNavMenu("acRepcn");
      if (acRepcnMenu != null) {
        CawCache.getCache("menuCache").remove(acRepcnMenu.getCode());
        folder.removeChild(acRepcnMenu);
      }
      MenuItemConfig prtacrepcnMenu = CawGlobal.getNavMenu("prtacrepcn");
      if (prtacrepcnMenu != null) {
        CawCache.getCache("menuCache").remove(prtacrepcnMenu.getCode());
        folder.removeChild(prtacrepcnMenu);
      }

    }
  }

  private void createDefaultMaintRecord() {
    // The NOT IN guard inserts id 0 only when it is missing, so repeated start-ups never add a
    // second row. A failure is only printed.
    String sql = "insert into maint(id) select 0 where 0 not in (select id from maint);";
    try {
      CawDs.runUpdate(sql);
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  private void restoreAcUdfEditorReportFormat() {
    // Selects only non-expired editors of type 'finance'.
    String sql = "select `code`, editorMess, `desc` from udfeditor where expired = 0 and editorType in ('finance')";
    SqlTable udfEditor = CawDs.getReportResult(sql);
    if (udfEditor == null || udfEditor.size() == 0) {
      return;
    }
    // Iterating the SqlTable yields row indexes, and each index is passed with the table so the
    // checker reads that row.
    for (int i : udfEditor) {
      AcUdfEditorChecker.addUdfEditorReport(udfEditor, i);
    }

  }

}
