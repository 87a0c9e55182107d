/*
 * Checks each document line that draws on a source against the quantities the source still has,
 * and builds a table of the lines whose rule formula holds. overSourceQty copies the footer, sends
 * its distinct source keys as XML to a stored procedure chosen by the check table, and indexes the
 * returned rows by the same four keys. loadChkTable then merges footer lines that share a key
 * through BsRuleCheckerUtil, so each source key is judged once. For each merged line that passes
 * the condition index, the sourceId test and the condition formula, the parameters are filled and
 * the formula is evaluated, and a true result adds a row to the show table.
 */
package com.zaldator.erp.trdg.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.List;

public class OverSourceQtyChecker {

  /**
   * Returns null when the footer copy is empty or the procedure returns no source rows. Otherwise
   * it returns a result whose status is true only when no line added a show row.
   */
  public BsRuleChkResult overSourceQty(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
    BsRuleChkResult chkResult = new BsRuleChkResult();

    SqlTable footer = entity.getData(item.getChkTable());
    // chkTable is a separate table filled with every footer row, because condition accepts all of
    // them. The columns and merging added later by loadChkTable therefore go onto this copy, while
    // findFooterRow still searches the unchanged footer.
    SqlTable chkTable = footer.genEmptyTable();

    ITableAppend footerAppend = new TableAppendAuto(chkTable, footer) {
      @Override
      public boolean condition() {
        return true;
      }
    };
    footerAppend.action();
    // The main record id is passed to the procedure together with beId.
    Long recoredId = entity.getMainData().getLong(1, "id");
    if (chkTable == null || chkTable.size() <= 0)
      return null;

    Long beId = entity.getMainData().getLong(1, "beId");

    // proList holds each distinct sourceId/sourceType/sourceLot/proId combination once; for
    // example, two lines taking the same lot of the same product from one source give one entry.
    String[] keys = getKeys(item);
    String proList = MacXMLUtil.buildXmlString(MacSqlTableLib.selectDistinctTable(chkTable, keys), keys);
    // Only the first result set is read.
    List<SqlTable> resultList = loadOverSourceQty(item, beId, recoredId, proList);
    SqlTable myTable = resultList.get(0);
    if (myTable == null || myTable.size() == 0)
      return null;

    // The index uses the same four-field key string as the chkTable rows, so seek finds the
    // matching source row, or returns a value not above zero when there is none.
    TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
      @Override
      public String getIndexKey() {
        return BsRuleCheckerUtil.getKeyStr(src, srcRow, keys);
      }
    };
    myTableIndex.action();

    //result
    SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
    showTable.addField(new SqlTableField("itemNo", String.class));
    showTable.addField(new SqlTableField("sourceCode", String.class));
    showTable.addField(new SqlTableField("proCode", String.class));
    showTable.addField(new SqlTableField("lot", String.class));
    showTable.addField(new SqlTableField("bDesc", String.class));
    showTable.addField(new SqlTableField("ttlOrderQty", Number.class));
    showTable.addField(new SqlTableField("ttlCompQty", Number.class));
    showTable.addField(new SqlTableField("ttlOutQty", Number.class));
    showTable.addField(new SqlTableField("qty", Number.class));
    showTable.addField(new SqlTableField("unitCode", String.class));

    TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);
    // After this call chkTable holds one merged row per key, with curQty and curItemNo filled, and
    // the loop runs over these merged rows.
    chkTable = loadChkTable(entity.getModuleType(), chkTable, item, beId);
    for (int rec = 1; rec <= chkTable.size(); rec++) {
      // When a condition index exists, lines whose key is not in it are skipped.
      if (condChkIndex != null && condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0)
        continue;
      // Lines without a source (sourceId 0) are skipped.
      if (isContinue(item, chkTable, rec))
        continue;
      if (BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) {
        int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys));
        for (BsRuleParam param : paramList) {
          if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
            // Server-side params get the original footer row that matches the merged row's key, or
            // the merged row number when no footer row matches.
            BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), findFooterRow(footer, chkTable, rec, keys), tolerance);
          } else {
            if (param.getName().equals("tolerance")) {
              param.setValue(tolerance);
            } else if (param.getName().equals("curQty")) {
              double value = chkTable.getDouble(rec, "curQty");
              param.setValue(value);
            } else if (myTable.isFieldExist(param.getName())) {
              double value = 0;
              if (myIndex > 0)
                value = myTable.getDouble(myIndex, param.getName());
              param.setValue(value);
            }
          }
        }
        Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
        // A true formula marks the line as breaking the rule and adds a show row for it.
        if (ConvertLib.toBoolean(result)) {
          Object retValue = null;
          // When the return formula is the same as the check formula, the result is reused instead
          // of being evaluated again.
          if (item.getFormula().equals(item.getRetFormula())) {
            retValue = result;
          } else {
            retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
          }

          int rowIndex = showTable.addRow();
          showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(), retValue));
          for (BsRuleParam param : paramList) {
            showTable.setValue(rowIndex, param.getName(), BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));
          }

          // itemNo shows the comma-joined item numbers of all lines merged under this key.
          showTable.setValue(rowIndex, "itemNo", chkTable.getValueStr(rec, "curItemNo"));
          showTable.setValue(rowIndex, "bDesc", chkTable.getValueStr(rec, "bDesc"));
          showTable.setValue(rowIndex, "qty", chkTable.getValueStr(rec, "curQty"));
          if (myIndex > 0) {
            showTable.setValue(rowIndex, "sourceCode", myTable.getValueStr(myIndex, "sourceCode"));
            showTable.setValue(rowIndex, "proCode", myTable.getValueStr(myIndex, "proCode"));
            showTable.setValue(rowIndex, "unitCode", myTable.getValueStr(myIndex, "unitCode"));
          }

          showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "sourceLot"));

          // The completed quantity adds compQtyApv and compQtyNApv only where those columns exist
          // as params. The outstanding quantity is sourceQty minus that sum, floored at zero:
          // sourceQty 100, compQtyApv 60 and compQtyNApv 50 give ttlCompQty 110 and ttlOutQty 0.
          double compQty = 0;
          if (showTable.isFieldExist("compQtyApv"))
            compQty += showTable.getDouble(rowIndex, "compQtyApv");
          if (showTable.isFieldExist("compQtyNApv"))
            compQty += showTable.getDouble(rowIndex, "compQtyNApv");
          showTable.setValue(rowIndex, "ttlCompQty", compQty);
          showTable.setValue(rowIndex, "ttlOrderQty", showTable.getDouble(rowIndex, "sourceQty"));
          double outQty = showTable.getDouble(rowIndex, "sourceQty") - compQty;
          showTable.setValue(rowIndex, "ttlOutQty", (outQty > 0 ? outQty : 0));
        }
      }
    }

    chkResult.setBeId(beId);
    // Status is true only when no line broke the rule.
    chkResult.setStatus(showTable.size() == 0);
    chkResult.setShowTable(showTable);
    chkResult.setBrowseItems(getBrowseItems(entity.getModuleType(), item, beId));
    chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));

    return chkResult;
  }

  /**
   * The keys are fixed and do not depend on item.
   */
  private String[] getKeys(BsRuleItem item) {
    return new String[]{"sourceId", "sourceType", "sourceLot", "proId"};
  }

  /**
   * MacSqlTableLib.seek finds the footer row whose key fields match row rec of chkTable; a result
   * not above zero falls back to rec itself.
   */
  private int findFooterRow(SqlTable footer, SqlTable chkTable, int rec, String[] keys) {
    int row = MacSqlTableLib.seek(footer, keys, chkTable, rec);
    return row > 0 ? row : rec;
  }

  /**
   * The check table name picks the procedure: defstkregt, dstnt or rut. Each procedure gets beId,
   * the record id and the quoted XML key list.
   */
  private List<SqlTable> loadOverSourceQty(BsRuleItem item, Long beId, Long recoredId, String proList) {
    String sql = "";
    // quotes doubled so the list stays a single SQL string literal
    String sqlProList = proList == null ? null : proList.replace("'", "''");

    if (fromDefstkreg(item)) {
      sql = "CALL l_defstkreg_ship (" + beId + ", " + recoredId + ", '" + sqlProList + "')";
    } else if (fromDstn(item)) {
      sql = "CALL l_dstn_ship (" + beId + ", " + recoredId + ", '" + sqlProList + "')";
    } else if ("rut".equals(item.getChkTable())) {
      sql = "CALL l_ru_ship (" + beId + ", " + recoredId + ", '" + sqlProList + "')";
    }
    return CawDs.getSqlResults(sql);
  }

  /**
   * curItemNo and curQty are added to chkTable before genEmptyTable, so the merged table carries
   * them too. Each row is compared by key string against the merged rows found so far, a linear
   * search whose cost grows with the square of the line count. The first row of a key is copied as
   * it is. Later rows append their item number after a comma and are folded in through
   * calcMapping, and calcMapping_avg then runs over the whole merged table. For example, items 1
   * and 3 with one key give a single row with curItemNo "1,3".
   */
  private SqlTable loadChkTable(String moduleName, SqlTable chkTable, BsRuleItem item, long beId) {
    chkTable.addField(new SqlTableField("curItemNo", String.class));
    chkTable.addField(new SqlTableField("curQty", Double.class));

    SqlTable myTable = chkTable.genEmptyTable();
    for (int rec = 1; rec <= chkTable.size(); rec++) {
      chkTable.setValue(rec, "curQty", chkTable.getDouble(rec, "qty"));
      chkTable.setValue(rec, "curItemNo", chkTable.getValueStr(rec, "itemNo"));

      int myIndex = -1;
      for (int i = 1; i <= myTable.size(); i++) {
        if (BsRuleCheckerUtil.getKeyStr(myTable, i, getKeys(item)).equals(BsRuleCheckerUtil.getKeyStr(chkTable, rec, getKeys(item)))) {
          myIndex = i;
          break;
        }
      }
      if (myIndex == -1) {
        myIndex = myTable.addRow();
        SqlTableLib.copyRow(rec, chkTable, myIndex, myTable);
      } else {
        myTable.setValue(myIndex, "curItemNo", myTable.getValueStr(myIndex, "curItemNo") + "," + chkTable.getValueStr(rec, "curItemNo"));
        BsRuleCheckerUtil.calcMapping(item, myTable, myIndex, chkTable, rec);
      }
    }

    BsRuleCheckerUtil.calcMapping_avg(item, myTable);
    return myTable;
  }

  private boolean isContinue(BsRuleItem item, SqlTable chkTable, int rec) {
    boolean isContinue = false;

    if (chkTable.getLong(rec, "sourceId") == 0) {
      isContinue = true;
    }

    return isContinue;
  }

  private boolean fromDefstkreg(BsRuleItem item) {
    return "defstkregt".equals(item.getChkTable());
  }

  private boolean fromDstn(BsRuleItem item) {
    return "dstnt".equals(item.getChkTable());
  }

  /**
   * Column definitions for the show table. Quantity columns use the quantity decimals for the
   * business entity and module, and ttlOrderQty takes a different label key when moduleName is
   * defstkreg.
   */
  private List<BrowseItem> getBrowseItems(String moduleName, BsRuleItem item, long beId) {
    int d = TradeUtil.getQtyDecimal(beId, moduleName);

    List<BrowseItem> bsItems = new ArrayList<>();
    bsItems.add(new BrowseItem("itemNo", "cawText", "item", "char30"));
    bsItems.add(new BrowseItem("sourceCode", "cawText", "ce01_core.tranCode", "char30"));
    bsItems.add(new BrowseItem("proCode", "cawText", "ce01_core.proCode", "char30"));
    bsItems.add(new BrowseItem("lot", "cawText", "ce01_trdg.lot", "char30"));
    bsItems.add(new BrowseItem("bDesc", "cawText", "ce01_core.bDesc", "char80"));
    bsItems.add(new BrowseItem("ttlOrderQty", "cawNum", (moduleName.equals("defstkreg") ? "ce01_trdg.scrapRejectedQty" : "ce01_trdg.orderQty"), "n_number11_4", 120, false, d));
    bsItems.add(new BrowseItem("ttlCompQty", "cawNum", "ce01_core.compQty", "n_number11_4", 120, false, d));
    bsItems.add(new BrowseItem("ttlOutQty", "cawNum", "ce01_core.outQty1", "n_number11_4", 120, false, d));
    bsItems.add(new BrowseItem("qty", "cawNum", "ce01_trdg.curQty", "n_number11_4", 120, false, d));
    bsItems.add(new BrowseItem("unitCode", "cawText", "ce01_core.unit", "char80"));

    return bsItems;
  }

}
