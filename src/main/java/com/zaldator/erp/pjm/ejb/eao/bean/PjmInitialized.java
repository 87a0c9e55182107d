/*
 * Runs the project module's server start-up setup, in the fixed order set by contextInitialized.
 * First it registers the pjm_projectSetting cache and calls
 * ProjectCacheLib.reInitProjectSetting(0). The later steps read the pjm_pjmModule cache, whose
 * keys are module names: they add over-budget BsRule items to erp_bsRule for each module, cache
 * the cost and price save table query results, and append foreign-key check rows to the shared
 * erp_fkCheck SqlTable. The last step registers a transaction checker class on each non-master
 * module. Module keys that CawGlobal cannot resolve are left out of each step that reads
 * pjm_pjmModule.
 */
package com.zaldator.erp.pjm.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.MdChecker;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.interfaces.ErpServerInitialized;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRule;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pjm.ejb.cluster.ProjectCacheLib;
import com.zaldator.erp.pjm.share.PjmModuleDto;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmTableDto;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.sho.share.builder.BsRuleItemBuilder;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.ehcache.Ehcache;

public class PjmInitialized implements ErpServerInitialized {

  @Override
  public void contextInitialized() {
    initCache();
    ProjectCacheLib.reInitProjectSetting(0);
    initPjBsruleCache();
    initPjCostPriceTableCache();
    initFkCheckForTran();
    initModuleCheck();

  }

  /**
   * Caches the empty layout of the cost table and of the price table (PjmCheckerUtil.getEmptyAllPjTable), each
   * under its own save table name; a failed query is only logged and leaves that entry unset.
   */
  private void initPjCostPriceTableCache() {
    // One builder is reused for both queries; the setLength(0) further down clears it so the price
    // SQL is not appended to the cost SQL.
    final StringBuilder sb = new StringBuilder();
    DdTable costtable = CawGlobal.getDDTable(PjmStaticVar.TreeConfig.TreeType.Cost.getSaveTable());
    sb.append(EntityLib.getSelectTableSql(PjmStaticVar.TreeConfig.TreeType.Cost.getSaveTable(), costtable));
    SqlTable allpjcost = CawDs.getSqlResult(sb.toString());
    if (allpjcost != null) {
      CawCache.putObject("allpjcost", PjmStaticVar.TreeConfig.TreeType.Cost.getSaveTable(), allpjcost);
    } else {
      CawLog.error("cannot find allpjcost");
    }

    sb.setLength(0);
    DdTable pricetable = CawGlobal.getDDTable(PjmStaticVar.TreeConfig.TreeType.Price.getSaveTable());
    sb.append(EntityLib.getSelectTableSql(PjmStaticVar.TreeConfig.TreeType.Price.getSaveTable(), pricetable));
    SqlTable allpjprice = CawDs.getSqlResult(sb.toString());
    if (allpjprice != null) {
      CawCache.putObject("allpjprice", PjmStaticVar.TreeConfig.TreeType.Price.getSaveTable(), allpjprice);
    } else {
      CawLog.error("cannot find allpjprice");
    }

  }

  /**
   * Returns without change if the erp_bsRule cache or the pjm_pjmModule cache is missing.
   * Otherwise, for each module that exists and needs the bs check, it runs both over-budget checks
   * over the module's distinct Cost tables, adding one rule item per qualifying table.
   */
  private void initPjBsruleCache() {
    if (CawCache.isCacheExist("erp_bsRule") == false) return;
    Ehcache bsRuleCache = CawCache.getCache("erp_bsRule");
    if (bsRuleCache == null) return;
    final Ehcache pjmModuleCache = CawCache.getCache("pjm_pjmModule");
    if (pjmModuleCache == null) return;
    //only get modules that exist and need bs check
    List<String> modules = ((List<String>) pjmModuleCache.getKeys()).stream().filter(name -> CawGlobal.getModule(name) != null)
        .filter(name -> PjmUtil.getPjModuleDto(name).isNeedbs()).distinct()
        .collect(Collectors.toList());
    // The full modules list is passed on as the source list, so each rule's formula sums the cost
    // of every non-master module in it, not only this one.
    for (String moduleName : modules) {
      PjmModuleDto myModuleDto = PjmUtil.getPjModuleDto(moduleName);
      if (myModuleDto == null || !myModuleDto.isNeedbs()) continue;
      Arrays.asList(PjmStaticVar.OverBudgetCheck.OverBudget, PjmStaticVar.OverBudgetCheck.OverBudgetSeperate)
          .stream()
          .forEach(check -> {
            List<PjmTableDto> myPjcostTables = (ArrayList<PjmTableDto>) myModuleDto
                .getTableNames();
            if (!SHOUtil.hasData(myPjcostTables)) return;
            // Created anew per check, so duplicate table names are skipped within one check while
            // each check still adds its own item.
            List<String> tableList = ListLib.newList();
            for (PjmTableDto tableDto : myPjcostTables) {
              if (!tableDto.getType().equals(PjmStaticVar.TreeConfig.TreeType.Cost)) continue;
              String tableName = tableDto.getTableName();
              if (tableList.contains(tableName)) continue;
              tableList.add(tableName);
              DdTable ddTable = CawGlobal.getDDTable(tableName);
              Map<String, DdColumn> tableCols = ddTable.getColumn();

              // Stays true for the four master modules, or when the table has all of pjId, voId
              // and costpjId; any other table gets no rule.
              boolean needBs = true;
              //pjmf etc no need to check the columns
              if (StrUtil.isIn(moduleName, "pjmf", "pjchg", "vo", "vochg")
                  || (tableCols.containsKey("pjId") && tableCols.containsKey("voId") && tableCols
                  .containsKey("costpjId"))
              ) {
              } else {
                needBs = false;
              }
              if (needBs) {
                // Example: a module with two qualifying Cost tables gets four items, one per table
                // for each of the two checks.
                addOverBudgerBsrule(moduleName, check,
                    myModuleDto.getOverBudgetCheckhandler(),
                    myModuleDto.getOverBudgetCheckTable(), modules);
              }
            }
          });
    }
  }

  /**
   * Adds one over-budget item to the module's cached BsRule, creating an empty BsRule for the
   * module when the cache has none, and writes it back. Repeated calls for one module therefore
   * extend the same rule set.
   */
  private void addOverBudgerBsrule(String moduleName, PjmStaticVar.OverBudgetCheck check, String handler,
      String chkTable, List<String> srcCostModule) {
    BsRule rules = (BsRule) CawCache
        .getObject("erp_bsRule", moduleName); //get Bsrule from cache

    if (rules == null) {
      rules = new BsRule();
      rules.setModule(moduleName);
    }

    // Master modules add [cost] on the left side of the comparison; the others add it on the
    // right, before the summed source costs.
    boolean isMaster = StrUtil.isIn(moduleName, "pjmf", "vo", "pjchg", "vochg");
    // Source modules that are masters are dropped from the sum. Example with left formula L, a
    // non-master module and sources [pjmf, a, b]: "(L) < ([cost] + [aCost] + [bCost])". For a
    // master module the same sources give "(L + [cost] ) < ( [aCost] + [bCost])". When every
    // source is a master, the sum reduces to " [Cost]".
    String myFormulaValue = new StringBuilder("(").append(check.getLeftFormula()).append(
        isMaster ? " + [cost] " : "").append(") < (")
        .append(!isMaster ? "[cost] +" : "")
        .append(" [")
        .append(
            srcCostModule.stream().filter(srcModule -> !StrUtil.isIn(srcModule, "pjmf", "vo",
                "pjchg",
                "vochg")).distinct().collect(Collectors.joining("Cost] + [")))
        .append("Cost])").toString();
    // Same shape as the check formula, with the comparison replaced by a subtraction, giving the
    // amount by which the right side exceeds the left.
    String myRetFormulaValue = new StringBuilder("(").append(check.getLeftFormula()).append(
        isMaster ? " + [cost] " : "").append(") - (")
        .append(!isMaster ? "[cost] +" : "")
        .append(" [")
        .append(
            srcCostModule.stream().filter(srcModule -> !StrUtil.isIn(srcModule, "pjmf", "vo",
                "pjchg",
                "vochg")).distinct().collect(Collectors.joining("Cost] + [")))
        .append("Cost])").toString();

    if (StringLib.isEmpty(myFormulaValue.trim())) {
      return;
    }
    // Adds a numeric parameter "<module>Cost", with message key "ce01_pjm.<module>Cost", for every
    // source module. Masters are included here, and names already in the map are kept as they are.
    Map<String, BsRuleParam> params = check.getFixedOverBudgetParamsForTran();
    for (String m : srcCostModule) {
      String paramKey = new StringBuilder(String.valueOf(m)).append("Cost").toString();
      if (!params.containsKey(paramKey)) {
        String paramMess = new StringBuilder("ce01_pjm.").append(m).append("Cost").toString();
        BsRuleParam param = new BsRuleParam();
        param.setType("numeric");
        param.setName(paramKey);
        param.setMess(paramMess);
        params.put(paramKey, param);
      }
    }

    BsRuleItem bsRuleItem = null;
    try {
      // The item type comes from the check; the module's handler class and check table come from
      // its PjmModuleDto, with check order "10000" and error key ce01_core_103000.
      bsRuleItem = BsRuleItemBuilder.createBsRuleItemBuilder(check.getCheckType())
          .setKey(moduleName)
          .setChkTable(chkTable)
          .setMess(check.getCheckMess(moduleName))
          .setChkOrder("10000")
          .setErrorKey("ce01_core_103000")
          .setEjbClass(handler)
          .setFormula(myFormulaValue)
          .setRetFormula(myRetFormulaValue)
          .setBsRuleParamMap(params)
          .build();
    } catch (Exception e) {
      // A build failure is logged with its stack trace, and bsRuleItem is left null.
      SHOUtil.error("cannot generate bsRuleItem");
      e.printStackTrace();
    }
    rules.addItem(bsRuleItem);
    CawCache.putObject("erp_bsRule", moduleName, rules);
  }

  private void initCache() {
    // Creates the cache only when absent, so an existing pjm_projectSetting cache and its entries
    // are kept.
    if (!CawCache.isCacheExist("pjm_projectSetting")) {
      CawCache.addSelfPopulatingCache("pjm_projectSetting", 1000l, 0l, false,
          new CawCacheEntryFactory());
    }
  }

  /**
   * Registers PjmTranChecker on every non-master module found in pjm_pjmModule.
   */
  private void initModuleCheck() {
    Ehcache cache = CawCache.getCache("pjm_pjmModule");
    List<String> list = cache.getKeys();
    List<String> modules = list.stream().filter(val -> !MacUtil.isIn(val, "pjmf", "vo",
        "pjchg", "vochg"))
        .distinct().collect(Collectors.toList());
    for (String moduleName : modules) {
      // Like initPjBsruleCache and initFkCheckForTran, modules that do not exist are skipped.
      Module module = CawGlobal.getModule(moduleName);
      if (module == null) continue;
      Map<String, MdChecker> map = module.getChecker();
      // Keyed by class name, so a module that already has this checker is left unchanged.
      if (!map.containsKey("com.zaldator.erp.pjm.ejb.checker.PjmTranChecker")) {
        MdChecker checker = new MdChecker();
        checker.setCheckClass("com.zaldator.erp.pjm.ejb.checker.PjmTranChecker");
        map.put("com.zaldator.erp.pjm.ejb.checker.PjmTranChecker", checker);
      }
    }
  }

  /**
   * Gathers the Cost and Price table names of all existing pjm modules. It then walks every bs
   * flow that has a skip module and whose module has a mainFooter param, adding an FK check for
   * each FK-checked source type whose module also has a mainFooter, when both mainFooter tables
   * fall in the same list.
   */
  private void initFkCheckForTran() {
    final Ehcache pjmModuleCache = CawCache.getCache("pjm_pjmModule");
    List<PjmTableDto> tables = ((List<String>) pjmModuleCache.getKeys()).stream()
        .filter(key -> CawGlobal.getModule(key) != null).map(
            key -> (PjmModuleDto) pjmModuleCache.get(key).getObjectValue())
        .flatMap(pjmModule -> pjmModule.getTableNames().stream())
        .collect(Collectors.toList());
    List<String> costTables = tables.stream()
        .filter(table -> table.getType() == PjmStaticVar.TreeConfig.TreeType.Cost)
        .map(table -> table.getTableName())
        .collect(Collectors.toList());

    List<String> priceTables = tables.stream()
        .filter(table -> table.getType() == PjmStaticVar.TreeConfig.TreeType.Price)
        .map(table -> table.getTableName())
        .collect(Collectors.toList());

    // An existing erp_fkCheck table is extended rather than replaced; MacUtil.genEmptyFkCheck
    // supplies a new one only when the cache holds none.
    Object checkObj = CawCache.getObject("erp_fkCheck", "erp_fkCheck");
    SqlTable fkCheck = null;
    if (checkObj != null) {
      fkCheck = (SqlTable) checkObj;
    }
    if (fkCheck == null) {
      fkCheck = MacUtil.genEmptyFkCheck();
    }
    Set<String> moduleSet = ErpXmlCache.getInstance().getCacheKeySet("erp_bsFlow");
    // Without any bs flow keys the method returns before anything is printed or stored.
    if (moduleSet == null) return;
    Set<String> chkModuleSet = new HashSet<>();
    for (String moduleName : moduleSet) {
      BsFlow flow = BsFlowCoreUtil.getBsFlow(moduleName);
      // Flows whose skip module converts to an empty string get no FK checks.
      if (ConvertLib.toString(flow.getSkipModule()).isEmpty()) continue;
      chkModuleSet.clear();
      Module module = CawGlobal.getModule(moduleName);
      //module should has mainFooter
      if (module == null || !module.getParam().containsKey("mainFooter")) continue;
      for (String sourceType : flow.getSourceTypeList().keySet()) {
        if (flow.getSourceTypeList().get(sourceType).isCheckFK() == false) continue;
        final String chkModule = (flow.getSourceTypeList().get(sourceType))
            .getModule();
        if (chkModuleSet.contains(chkModule)) continue;
        //skip the skipModule
        if (flow.getSkipModule().equals(chkModule)) continue;
        Module sourceModule = CawGlobal.getModule(chkModule);
        //sourceModule should has mainFooter
        if (sourceModule == null || !sourceModule.getParam().containsKey("mainFooter")) continue;

        DdTable srcTable = CawGlobal
            .getDDTable(sourceModule.getParam().get("mainFooter"));
        DdTable refTable = CawGlobal.getDDTable(module.getParam().get("mainFooter"));
        if (srcTable == null || refTable == null) continue;

        // One pair can match both lists and then gets two rows, a Cost one and a Price one.
        if (costTables.contains(srcTable.getName()) && costTables.contains(refTable.getName())) {
          //add fk check by module, source table should has costpjId
          genFkCheck(PjmStaticVar.TreeConfig.TreeType.Cost, fkCheck, srcTable, refTable,
              sourceModule,
              module);
        }
        if (priceTables.contains(srcTable.getName()) && priceTables.contains(refTable.getName())) {
          //add fk check by module, source Table should has pricepjId
          genFkCheck(PjmStaticVar.TreeConfig.TreeType.Price, fkCheck, srcTable, refTable,
              sourceModule, module);
        }


      }
    }
    // The table is printed and cached only when it holds rows.
    if (SHOUtil.hasData(fkCheck)) {
      SqlTableUtil.printSqlTable(fkCheck,
          "chkUsed", "checkId", "srcTable", "refTable", "chkKeyCol", "refKeyCol", "keyField",
          "chkField", "refField", "chkCond", "refCond", "refMainTable",
          "refMainKeyCol", "refMainField", "refMainCond");

      CawCache
          .putObject("erp_fkCheck", "erp_fkCheck", fkCheck);
    }
  }


  /**
   * Appends one row to fkCheck linking the source module's mainFooter table to the checked
   * module's mainFooter table, on the project keys of the given tree type.
   */
  private void genFkCheck(PjmStaticVar.TreeConfig.TreeType type, SqlTable fkCheck,
      DdTable srcTable,
      DdTable refTable, Module sourceModule, Module chkModule) {
    //source table standard has pjId!
    final String chkField =
        type == PjmStaticVar.TreeConfig.TreeType.Cost ? "pjId;voId;costpjId" : "pjId;voId;pricepjId";
    final String refField = chkField;
    int rec = fkCheck.addRow();
    fkCheck.setBoolean(rec, "chkUsed", true);
    // Example: source module "a", checked module "b" gives "a_b_" followed by the tree type's id
    // field.
    fkCheck.setString(rec, "checkId",
        new StringBuilder(String.valueOf(sourceModule.getName())).append("_").append(chkModule.getName())
            .append("_")
            .append(type.getIdField()).toString());
    fkCheck.setString(rec, "srcTable", srcTable.getName());
    fkCheck.setString(rec, "refTable", refTable.getName());
    // Key columns pair up by position. For Cost, chkKeyCol is "hId;pjId;voId;costpjId;lot" and
    // refKeyCol is "sourceId;pjId;voId;costpjId;sourceLot", so hId maps to sourceId and lot to
    // sourceLot.
    fkCheck.setString(rec, "chkKeyCol", new StringBuilder("hId;").append(chkField).append(";lot")
        .toString());

    fkCheck.setString(rec, "refKeyCol",
        new StringBuilder("sourceId;").append(refField).append(";sourceLot").toString());
    List<BrowseItem> bsItems = null;

      bsItems = PjmUtil.getFkCheckDefaultBrowseItems();
      fkCheck.setString(rec, "refKeyColShowConfig",
          MacJSONUtil.objectToJson(bsItems));

    fkCheck.setString(rec, "keyField", "sourceId");
    fkCheck.setString(rec, "chkField", "hId");
    fkCheck.setString(rec, "refField", "hId");
    fkCheck.setString(rec, "chkCond", "");
    // Limits referencing rows to the source types that the checked module's flow gives for the
    // source module.
    fkCheck.setString(rec, "refCond", new StringBuilder("b.sourceType in (")
        .append(BsFlowCoreUtil.getBsFlowSourceType(chkModule.getName(), sourceModule.getName()))
        .append(")").toString());
    // Here chkModule is the flow's own module, the one passed in as module by initFkCheckForTran,
    // so its main table is used.
    fkCheck.setString(rec, "refMainTable", chkModule.getMainTable());
    fkCheck.setString(rec, "refMainKeyCol", "code");
    fkCheck.setString(rec, "refMainField", "id");
    fkCheck.setString(rec, "refMainCond", "");
  }
}
