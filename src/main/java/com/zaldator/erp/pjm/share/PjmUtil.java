/*
 * Helpers for project trees and project settings, all static and with no state of their own. A
 * tree table holds rows keyed by treeId, with parentId, level, a dotted levelNo such as "2.3" and
 * isLeaf. reAssignLevelNo, nextChildLevelNo, assignLevelNoWhileAdd and
 * adjustTreeDataForImportation keep levelNo in step with that structure. checkAndAssignAmt rolls
 * child amounts up into their parents from the bottom up. The setting getters read row 1 of the
 * cached "pjmfile" table for a beId through getProjectSetting and fall back to fixed defaults when
 * nothing is cached.
 */
package com.zaldator.erp.pjm.share;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pjm.share.data.PjmSettingDto;
import com.zaldator.erp.sho.share.ListUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.sho.share.TreeUtil;
import com.zaldator.erp.sho.share.builder.BrowseItemsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.ehcache.Ehcache;

public class PjmUtil {

  /**
   * Linear, case-sensitive scan of PjmStaticVar.pjmFields; a null columnName never matches, so the
   * result is false.
   */
  public static boolean isPjmRelatedFields(String columnName) {
    for (final String field : PjmStaticVar.pjmFields) {
      if (field.equals(columnName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Any code other than the four listed, including null, yields an empty string rather than a
   * message.
   */
  public static String approvalStatusDesc(String status) {  //"R"	Rejected  "Y" 	Approved   "I"	In-Progress  "N"	Not started
    if ("Y".equals(status)) {
      return CawGlobal.getMess("wf.approved");
    } else if ("R".equals(status)) {
      return CawGlobal.getMess("wf.rejected");
    } else if ("I".equals(status)) {
      return CawGlobal.getMess("wf.inprogress");
    } else if ("N".equals(status)) {
      return CawGlobal.getMess("wf.toStart");
    } else {
      return "";
    }
  }

  //重分配子項levelNo
  public static void reAssignLevelNo(SqlTable table, long id, long excludeChildId,
                                     boolean assumptionHasOrder) {
    // Renumbers the children of node id, in row order, as the parent's levelNo plus "." plus 1..n,
    // and recurses into non-leaf children. A parent levelNo of "" or "0" means the root, so its
    // children become "1", "2" and so on. excludeChildId is skipped and takes no number; the
    // recursion passes 0 for it.
    String currentLevelNo = "";
    int maxChild = 0;
    // seekSingleRow yields a row above 0 when found; if the node is missing, currentLevelNo stays
    // empty and children are numbered as top-level items.
    final int rec = SqlTableUtil.seekSingleRow(table, "treeId", id);
    if (rec > 0) {
      currentLevelNo = table.getString(rec, "levelNo");
    }
    final SqlTable child_table = TreeUtil.getChildTree(table, id);
    if (child_table == null || child_table.size() < 1) {
      return;
    }
    // Row numbers are copied into a list so they can be sorted without reordering the child table
    // itself.
    final List<Integer> childRows = new ArrayList<>();
    for (Integer i : child_table) {
      childRows.add(i);
    }
    // When the caller cannot guarantee order, children are sorted by level and levelNo first,
    // numbers by value ("10" after "2"), so the renumbering keeps their existing relative order.
    if (!assumptionHasOrder) {
      childRows.sort((a, b) -> {
        final int c = Integer.compare(child_table.getInteger(a, "level"), child_table.getInteger(b, "level"));
        return c != 0 ? c : StringLib.compareNatural(child_table.getString(a, "levelNo"), child_table.getString(b, "levelNo"));
      });
    }

    for (Integer i : childRows) {
      final long childId = child_table.getLong(i, "treeId");
      // The excluded child keeps its old levelNo and does not advance maxChild, so its later
      // siblings close the gap.
      if (childId == excludeChildId) {
        continue;
      }
      maxChild++;
      // child_table is a separate result, so each child is found again by treeId in the main table
      // before its levelNo is written.
      final int childRow = SqlTableUtil.seekSingleRow(table, "treeId", child_table.getLong(i, "treeId"));
      table.setString(childRow, "levelNo", (MacUtil.isIn(currentLevelNo, "", "0") ? "" : (currentLevelNo + ".")) + maxChild);
      // Recursing keeps grandchildren prefixed by their parent's new number; for example, a child
      // moved from "2.3" to "2.2" has its children renumbered "2.2.1", "2.2.2" and so on.
      if (!child_table.getBoolean(i, "isLeaf")) {
        reAssignLevelNo(table, child_table.getLong(i, "treeId"), 0, assumptionHasOrder);
      }
    }
  }


  /**
   * Gives the levelNo a new child of treeId should get: the highest existing sibling number plus
   * one, prefixed by the parent's levelNo. For a parent at level 1 with levelNo "2" and children
   * "2.1" and "2.4", the part at index 1 is read (1 and 4), so the result is "2.5". With no
   * numbered children the result is the prefix plus "1".
   */
  public static String nextChildLevelNo(SqlTable table, long treeId) {
    String currentLevelNo = "";
    int currentLevel = 0, maxChild = 0;
    final int rec = SqlTableUtil.seekSingleRow(table, "treeId", treeId);
    if (rec > 0) {
      currentLevelNo = table.getString(rec, "levelNo");
      currentLevel = table.getInteger(rec, "level");
    }
    final SqlTable child_table = TreeUtil.getChildTree(table, treeId);
    for (int i = 1; i <= child_table.size(); i++) {
      final String childLevelNo = child_table.getString(i, "levelNo");
      // Children with an empty levelNo are ignored, so they do not affect the next number.
      if (!childLevelNo.equals("")) {
        String[] childlevels = new String[currentLevel + 1];
        childlevels = childLevelNo.split("\\.");
        // A parent at level L has L dotted parts, so index L (currentLevel) in a child's levelNo
        // is that child's own position among its siblings.
        if (childlevels.length > 0 && maxChild <= new Integer(childlevels[currentLevel])) {
          maxChild = (new Integer(childlevels[currentLevel]));
        }
      }
    }
    return (MacUtil.isIn(currentLevelNo, "", "0") ? "" : (currentLevelNo + ".")) + (maxChild + 1);


  }


  /**
   * rec must already carry its parentId, because the number is taken from the siblings under that
   * parent.
   */
  public static void assignLevelNoWhileAdd(SqlTable table, int rec) {
    final long parentId = table.getLong(rec, "parentId");
    final String levelNo = nextChildLevelNo(table, parentId);
    table.setString(rec, "levelNo", levelNo);
  }

  /**
   * Builds extra display columns costLevelNo and priceLevelNo, copying the pattern and default
   * value of the levelNo column in costpj or pricepj. Each is added only when the main table has
   * the matching costpjid or pricepjid key, so the list may be empty.
   */
  public static List<DdColumn> addCostPriceLevelCol(String maintableName) {
    final DdTable mainDdtable = CawGlobal.getDDTable(maintableName);
    final List<DdColumn> extraList = new ArrayList<DdColumn>();
    final Set<String> mainColKeys = mainDdtable.getColKeys();
    if (mainColKeys.contains("costpjid")) {
      final DdTable costpj = CawGlobal.getDDTable("costpj");
      final DdColumn costLvlNo = costpj.getColumn().get("levelNo");
      final DdColumn costLvlNo1 = new DdColumn();
      costLvlNo1.setName("costLevelNo");
      costLvlNo1.setMess("ce01_pjm.levelNoCost");
      costLvlNo1.setDefPattern(costLvlNo.getDefPattern());
      costLvlNo1.setDefValue(costLvlNo.getDefValue());
      extraList.add(costLvlNo1);
    }
    if (mainColKeys.contains("pricepjid")) {
      final DdTable pricepj = CawGlobal.getDDTable("pricepj");
      final DdColumn priceLvlNo = pricepj.getColumn().get("levelNo");
      final DdColumn priceLvlNo1 = new DdColumn();
      priceLvlNo1.setName("priceLevelNo");
      priceLvlNo1.setMess("ce01_pjm.levelNoPrice");
      priceLvlNo1.setDefPattern(priceLvlNo.getDefPattern());
      priceLvlNo1.setDefValue(priceLvlNo.getDefValue());
      extraList.add(priceLvlNo1);
    }
    return extraList;
  }

  /**
   * Returns a fixed order, Cost first and then Price.
   */
  public static List<PjmStaticVar.TreeConfig.TreeType> getTreeTypes() {
    return Arrays.asList(PjmStaticVar.TreeConfig.TreeType.Cost,
        PjmStaticVar.TreeConfig.TreeType.Price);
  }

  /**
   * Builds a four-row summary table whose rows are labelled by the four message keys in order; the
   * numeric columns are left unset for the caller to fill.
   */
  public static SqlTable initStatisticsTable() {
    final SqlTable sumTable = new SqlTable();
    sumTable.addField(new SqlTableField("dataSource", String.class));
    sumTable.addField(new SqlTableField("conAmt", Double.class));
    sumTable.addField(new SqlTableField("costAmt", Double.class));
    sumTable.addField(new SqlTableField("gpAmt", Double.class));
    sumTable.addField(new SqlTableField("gpPercent", Double.class));
    sumTable.addField(new SqlTableField("wdAmtar", Double.class));
    sumTable.addField(new SqlTableField("wdAmtap", Double.class));
    sumTable.addField(new SqlTableField("wdPercentar", Double.class));
    sumTable.addField(new SqlTableField("wdPercentap", Double.class));
    sumTable.addField(new SqlTableField("retentionPercent", Double.class));
    sumTable.addField(new SqlTableField("retentionAmt", Double.class));
    sumTable.addField(new SqlTableField("ceilRetentionAmt", Double.class));
    sumTable.addRows(4);
    sumTable.setString(1, "dataSource", CawGlobal.getMess("ce01_pjm.pjmf"));
    sumTable.setString(2, "dataSource", CawGlobal.getMess("ce01_pjm.vo"));
    sumTable.setString(3, "dataSource", CawGlobal.getMess("ce01_pjm.pjchg"));
    sumTable.setString(4, "dataSource", CawGlobal.getMess("ce01_pjm.vochg"));
    return sumTable;
  }

  /**
   * Uses 999 as the cap on level and does not force parents to take their children's total.
   */
  public static CheckMsg checkAndAssignAmt(long beId, SqlTable tree, PjmStaticVar.TreeConfig.TreeType type, String amtField) {
    return checkAndAssignAmt(beId, tree, type, amtField, 999, false);
  }

  /**
   * Rolls amounts up from the deepest level, capped at maxLevel, to level 0. A node is a parent
   * when its treeId appears as some row's parentId. Root treeId 1 always takes its children's
   * total. forceAssign makes every parent take it. Otherwise a parent of 0 is filled, a non-zero
   * parent below the total is recorded as an error, and a parent at or above the total is left
   * alone. For example, a parent of 100 with children 60 and 50 is an error, while a parent of 0
   * becomes 110. Returns null when no error rows were found.
   */
  public static CheckMsg checkAndAssignAmt(long beId, SqlTable tree, PjmStaticVar.TreeConfig.TreeType type, String amtField, int maxLevel, boolean forceAssign) {
    CheckMsg msg = null;
    final List<Integer> errorRows = ListLib.newList();
    final List<Long> parentIds = ListUtil.longArraysToList(tree.getLongArray("parentId"));
    // An empty level array gives an empty OptionalInt, so no level is visited and the result is
    // null.
    final OptionalInt levelOpt = Arrays.stream(tree.getIntegerArray("level")).max();
    // The index is keyed on treeId as a string, so writes land on rows of tree itself rather than
    // on the per-level subset; action() builds the index before any seek.
    final TableStaticIndexAdapter treeIndex = new TableStaticIndexAdapter(tree) {
      @Override
      public String getIndexKey() {
        return src.getLong(srcRow, "treeId") + "";
      }
    };
    treeIndex.action();

    if (levelOpt.isPresent()) {
      int level = levelOpt.getAsInt();
      // A maxLevel below 1 leaves the deepest level as the start. For example, with a deepest
      // level of 5 and a maxLevel of 3, the pass starts at level 3 and takes the level-4 amounts
      // as stored.
      if (maxLevel >= 1 && level >= maxLevel) {
        level = maxLevel;
      }
      // Working deepest first lets each parent's child total include values already rolled up
      // earlier in the same pass.
      for (; level >= 0; level--) {
        final SqlTable nodes = TreeUtil.getNodesByLevel(tree, level);
        for (Integer rec : nodes) {
          final long currentid = nodes.getLong(rec, "treeId");
          if (parentIds.contains(currentid)) {//非最子層
            double currentAmt = nodes.getDouble(rec, amtField);
            double childAmt = TreeUtil.ttlAmtOfChild(tree, currentid, amtField);
            if (currentid == 1) {//root node always change
              final int row = treeIndex.seek(nodes.getLong(rec, "treeId") + "");
              if (row > 0) {
                tree.setDouble(row, amtField, childAmt);
              }
              continue;
            }
            if (forceAssign) {
              final int row = treeIndex.seek(nodes.getLong(rec, "treeId") + "");
              if (row > 0) {
                tree.setDouble(row, amtField, childAmt);
              }
              continue;
            } else {//forceAssign==false 不強制賦值
              if (currentAmt < childAmt) {//子項合計大於父項
                if (currentAmt == 0) {//如果父項為0 自動賦值
                  final int row = treeIndex.seek(nodes.getLong(rec, "treeId") + "");
                  if (row > 0) {
                    tree.setDouble(row, amtField, childAmt);
                  }
                  continue;
                }
                if (currentAmt < childAmt) {//非0
                  final int row = treeIndex.seek(nodes.getLong(rec, "treeId") + "");
                  errorRows.add(row);
                }
              }
            }
          }
        }
      }
    }
    // The message's locators point at amtField on the error rows of the type's table; the
    // description uses the cost label for Cost and the general amount label otherwise.
    if (SHOUtil.hasData(errorRows)) {
      msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
      msg.setInfo_desc(StrUtil.replaceStrWith$(CawGlobal.getMess("ce01_pjm.treeCostIsNotCorrect"), type == PjmStaticVar.TreeConfig.TreeType.Cost ? CawGlobal.getMess("ce01_pjm.bugCost") : CawGlobal.getMess("ce01_pjm.amt")));
      SHOUtil.setRowsForlocators(msg, type.getTable(), amtField, errorRows);
    }


    return msg;
  }


  /**
   * Returns only the SQL prefix, up to and including "values". The caller appends tuples in this
   * 14-column order, with the type's id field in ninth place.
   */
  public static final String getInsertAllPjSql(PjmStaticVar.TreeConfig.TreeType type) {
    return new StringBuilder("insert into ").append(type.getSaveTable()).append("(tranType,tranId,tDate,beId,curId,rate,pjId,voId,").append(type.getIdField())
        .append(",amt, domAmt, tranFtTable,tranFtId,isMaster)values")
        .toString();
  }

  /**
   * Reads enablePjm from row 1 of the business entity's global setting; false when there is no
   * setting row.
   */
  public static boolean enablePjm(long beId){
    SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
    if (beFile != null && beFile.size() > 0){
      return beFile.getBoolean(1, "enablePjm");
    }
    return false;
  }

  /**
   * This getter and the ones below read row 1 of the cached pjmfile setting. With no cached data
   * the defaults are 0 for flow type and account ids, 1 for check and analysis level, -1 for calc
   * level and false for onlyLeaf.
   */
  public static int getDefaultFlowType(long beId) {
    SqlTable main = getProjectSettingData(beId);
    if (SHOUtil.hasData(main)) {
      return main.getInteger(1, "defFlowTypeId");
    }
    return 0;
  }

  /**
   * Any type other than Cost or Price gives 0.
   */
  public static long getDefaultAccId(long beId, PjmStaticVar.TreeConfig.TreeType type) {
    if (type == PjmStaticVar.TreeConfig.TreeType.Cost) {
      return getDefaultAccIdForCost(beId);
    } else if (type == PjmStaticVar.TreeConfig.TreeType.Price) {
      return getDefaultAccIdForPrice(beId);
    }
    return 0;
  }

  public static long getDefaultAccIdForCost(long beId) {
    SqlTable main = getProjectSettingData(beId);
    if (SHOUtil.hasData(main)) {
      return main.getLong(1, "costAccId");
    }
    return 0;
  }

  public static long getDefaultAccIdForPrice(long beId) {
    SqlTable main = getProjectSettingData(beId);
    if (SHOUtil.hasData(main)) {
      return main.getLong(1, "priceAccId");
    }
    return 0;
  }

  public static int getDefaultCheckLevel(long beId) {
    SqlTable main = getProjectSettingData(beId);
    if (SHOUtil.hasData(main)) {
      return main.getInteger(1, "checkLevel");
    }
    return 1;
  }

  public static int getDefaultCalcLevel(long beId) {
    SqlTable main = getProjectSettingData(beId);
    if (SHOUtil.hasData(main)) {
      return main.getInteger(1, "calcLevel");
    }
    return -1;
  }

  public static int getDefaultAnlyLevel(long beId) {
    SqlTable main = getProjectSettingData(beId);
    if (SHOUtil.hasData(main)) {
      return main.getInteger(1, "analyLevel");
    }
    return 1;
  }

  public static boolean getDefaultOnlyLeaf(long beId) {
    SqlTable main = getProjectSettingData(beId);
    if (SHOUtil.hasData(main)) {
      return main.getBoolean(1, "onlyLeaf");
    }
    return false;
  }

  /**
   * Normalizes imported trees. It makes the row with parentId 0 (added if absent) the root: treeId
   * 1, level 0, empty levelNo and not a leaf. It then recomputes isLeaf and levelNo for every row
   * from the sequence of level values, assuming rows are in depth-first order.
   */
  public static void adjustTreeDataForImportation(SqlTable... trees) {
    for (SqlTable tree : trees) {
      int row = SqlTableUtil.seekSingleRow(tree, "parentId", 0L);
      if (row <= 0) {
        row = tree.addRow();
      }
      tree.setLong(row, "treeId", 1L);
      if (tree.isFieldExist("i18nField")) {
        tree.setValue(row, "i18nField", new JSONObject().toString());
      }
      tree.setLong(row, "parentId", 0L);
      tree.setInteger(row, "level", 0);
      tree.setString(row, "levelNo", "");
      tree.setBoolean(row, "isLeaf", false);
      tree.setLong(row, "accId", 0L);
      if (tree.isFieldExist("expanded")) {
        tree.setBoolean(row, "expanded", true);
      }
      if (tree.isFieldExist("loaded")) {
        tree.setBoolean(row, "loaded", true);
      }
      if (tree.isFieldExist("codeDisplay")) {
        tree.setString(row, "codeDisplay", "");
      }

      // Rows are reordered by sortOrderStr when a sortOrder field exists, so the walk below
      // follows display order.
      if (tree.isFieldExist("sortOrder")) {
        MacSqlTableLib.changeOrder(tree, "sortOrderStr");
      }

      // levelInfo holds a running counter per depth, where index k counts siblings at level k+1.
      // Levels 0,1,2,2,1,2 give "", "1", "1.1", "1.2", "2" and "2.1".
      List<Integer> levelInfo = new ArrayList<>();
      // The parent list is taken once before the walk, after the root has been set, and decides
      // isLeaf for every row.
      List<Long> parents = ListUtil.longArraysToList(tree.getLongArray("parentId"));

      int previous_level = 0;
      for (int row_tree : tree) {
        final int current_level = tree.getInteger(row_tree, "level");
        // Stepping back up to a shallower level cuts off the deeper counters, so a new branch
        // restarts its children at 1.
        if (previous_level != current_level && levelInfo.size() >= current_level) {
          levelInfo = levelInfo.stream().limit(current_level).collect(Collectors.toList());
        }
        // A row is a leaf exactly when no row names its treeId as parentId.
        if (SHOUtil.hasData(parents)) {
          if (parents.contains(tree.getLong(row_tree, "treeId"))) {
            tree.setBoolean(row_tree, "isLeaf", false);
          } else {
            tree.setBoolean(row_tree, "isLeaf", true);
          }
        }
        // Level-0 rows get an empty levelNo and leave previous_level unchanged.
        if (current_level == 0) {
          tree.setString(row_tree, "levelNo", "");
        } else {
          if (levelInfo.size() >= current_level) {
            final int num = levelInfo.get(current_level - 1);
            levelInfo.set(current_level - 1, num + 1);
          } else {
            levelInfo.add(1);
          }
          final String levelNo = levelInfo.stream().limit(current_level).map(val -> val.toString()).collect(Collectors.joining("."));
          tree.setString(row_tree, "levelNo", levelNo);
          previous_level = current_level;
        }
      }
    }
  }

  /**
   * Lookup columns for a foreign-key check listing: project, vo and cost line, each with a width
   * of 120.
   */
  public static List<BrowseItem> getFkCheckDefaultBrowseItems() {
    return BrowseItemsBuilder.getSimpleBrowseItemsBuilder().addLookupColumnWith120("pjId", "ce01_pjm.pjmf", "pjmf").
        addLookupColumnWith120("voId", "ce01_pjm.vo", "vo").
        addLookupColumnWith120("costpjId", "ce01_pjm.levelNoCost", "pjmfCostLineNo").build();
  }

  /**
   * Sums only leaf rows, so parents that already hold their children's total are not counted
   * twice.
   */
  public static double get_ttlamt_treeForLeafNodes(SqlTable tree, String amtField) {
    double ttlamt = 0;
    for (final int rec : tree) {
      if (tree.getBoolean(rec, "isLeaf")) {
        ttlamt += tree.getDouble(rec, amtField);
      }
    }
    return ttlamt;
  }

  /**
   * Uses the "amt" field.
   */
  public static double get_ttlamt_treeForLevel(SqlTable tree, int level) {
    return get_ttlamt_treeForLevel(tree, "amt", level);
  }

  /**
   * Sums rows whose level equals the given level exactly; no other rows are counted.
   */
  public static double get_ttlamt_treeForLevel(SqlTable tree, String amtField, int level) {
    double ttlamt = 0;
    for (final int rec : tree) {
      if (tree.getInteger(rec, "level") == level) {
        ttlamt += tree.getDouble(rec, amtField);
      }
    }
    return ttlamt;
  }

  /**
   * Null when nothing is cached for beId.
   */
  public static SqlTable getProjectSettingData(Long beId) {
    Map<String, SqlTable> setting = PjmUtil.getProjectSetting(beId);
    if (setting != null) {
      return setting.get("pjmfile");
    }
    return null;
  }

  public static PjmSettingDto getProjectSettingDto(Long beId) {
    PjmUtil.getProjectSetting(beId);
    return null;
  }

  /**
   * The cached value is a List of SqlTable, and only position 0 is kept, under the name "pjmfile".
   * A cache miss returns null, while an empty cached list returns an empty map.
   */
  public static Map<String, SqlTable> getProjectSetting(Long beId) {
    Object setting = CawCache.getObject("pjm_projectSetting", beId);
    if (setting != null) {
      @SuppressWarnings("unchecked")
      List<SqlTable> cacheList = (List<SqlTable>) setting;
      Map<String, SqlTable> cacheMap = new HashMap<>();
      int count = 0;
      for (SqlTable table : cacheList) {
        String tableName = "";
        switch (count) {
          case 0:
            tableName = "pjmfile";
            break;
          default:
        }
        if (!StringLib.isEmpty(tableName)) {
          cacheMap.put(tableName, table);
        }
        count++;
      }
      return cacheMap;
    }
    return null;
  }

  /**
   * Copies into an empty table of the same structure only those footer rows whose sourceType is
   * "pjmf".
   */
  public static SqlTable getProjectRows(SqlTable footer) {
    SqlTable finalTable = footer.genEmptyTable();

    ITableAppend append = new TableAppendAuto(finalTable, footer) {

      public boolean condition() {
        return footer.getString(incRow, "sourceType").equals("pjmf");
      }
    };
    append.action();
    return finalTable;
  }

  /**
   * Returns null when the "pjm_pjmModule" cache region does not exist; otherwise returns the entry
   * cached under the module key.
   */
  public static PjmModuleDto getPjModuleDto(String module) {

    if (!CawCache.isCacheExist("pjm_pjmModule")) {
      return null;
    }
    PjmModuleDto pjmModule = (PjmModuleDto) CawCache.getObject("pjm_pjmModule", module);

    return pjmModule;
  }

  /**
   * Looks up each key of the "pjm_pjmModule" region through getPjModuleDto; returns null rather
   * than an empty list when the region does not exist.
   */
  public static List<PjmModuleDto> getPjModuleDtos() {

    if (!CawCache.isCacheExist("pjm_pjmModule")) {
      return null;
    }

    Ehcache cache = CawCache.getDataCache("pjm_pjmModule");
    List<PjmModuleDto> dtos = new ArrayList<PjmModuleDto>();
    for (Object o : cache.getKeys()) {
      String key = o.toString();
      dtos.add(getPjModuleDto(key));
    }
    return dtos;
  }
}
