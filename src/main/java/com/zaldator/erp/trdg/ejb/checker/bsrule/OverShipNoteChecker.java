/*
 * Checks a document's lines against quantities returned by a stored procedure, and lists every
 * merged line for which the rule's formula evaluates to true. overShipNote copies the footer table
 * named by the rule and loads three result tables: per-key quantities, unit ratios and unit codes.
 * It indexes them and converts and merges the lines through loadChkTable, then fills the rule
 * parameters for each merged row and evaluates the formula. The chkTable name ("asot", "asit",
 * "dnt" or "ant") drives the from… helpers, which pick the keys, procedure, field prefixes and
 * browse columns.
 */
package com.zaldator.erp.trdg.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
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

public class OverShipNoteChecker {

  /**
   * Returns null, not a result, when there are no lines, when an asot/asit record has id 0, or
   * when the procedure's first table is empty. Otherwise its status is true only when no merged
   * row made the formula true.
   */
  public BsRuleChkResult overShipNote(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
    BsRuleChkResult chkResult = new BsRuleChkResult();

    SqlTable footer = entity.getData(item.getChkTable());
    SqlTable chkTable = footer.genEmptyTable();
    // condition() returns true, so no footer row is filtered out while the append fills the empty
    // copy.
    ITableAppend footerAppend = new TableAppendAuto(chkTable, footer) {
      @Override
      public boolean condition() {
        return true;
      }
    };
    footerAppend.action();

    if (chkTable == null || chkTable.size() <= 0 ){
      return null;
    }

    Long recoredId = entity.getMainData().getLong(1, "id");
    // asot and asit records with id 0 are skipped, and their procedures are called without a key
    // list.
    if (fromOrigin(item) && recoredId == 0) {
      return null;
    }

    Long beId = entity.getMainData().getLong(1, "beId");
    String[] keys = getKeys(item);
    // The distinct key combinations are sent as XML so that the dnt and ant procedures can limit
    // their lookup to these keys.
    SqlTable distinctTable = MacSqlTableLib.selectDistinctTable(chkTable, keys);
    String proList = MacXMLUtil.buildXmlString(distinctTable, keys);

    // The code expects three result tables in this order: the per-key quantities, the unit ratios
    // keyed by proId and priceId, and the units keyed by id.
    List<SqlTable> resultList = loadOverShipNote(item, beId, recoredId, proList);
    SqlTable myTable = resultList.get(0);
    SqlTable priceTable = resultList.get(1);
    SqlTable unitTable = resultList.get(2);

    if(myTable == null || myTable.size() == 0) {
      return null;
    }

    TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
      @Override
      public String getIndexKey() {
        return BsRuleCheckerUtil.getKeyStr(this.src, this.srcRow, keys);
      }
    };
    myTableIndex.action();

    TableStaticIndexAdapter priceTableIndex = new TableStaticIndexAdapter(priceTable) {
      @Override
      public String getIndexKey() {
        // The key is proId plus priceId, and loadChkTable looks it up with proId plus the line's
        // unit id field. So a hit means the line's unit has a ratio row.
        return BsRuleCheckerUtil.getKeyStr(this.src, this.srcRow, new String[]{"proId", "priceId"});
      }
    };
    priceTableIndex.action();

    TableStaticIndexAdapter unitTableIndex = new TableStaticIndexAdapter(unitTable) {
      @Override
      public String getIndexKey() {
        return this.src.getValueStr(this.srcRow, "id");
      }
    };
    unitTableIndex.action();

    SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
    showTable.addField(new SqlTableField("itemNo", String.class));
    showTable.addField(new SqlTableField("sourceCode", String.class));
    showTable.addField(new SqlTableField("proCode", String.class));
    showTable.addField(new SqlTableField("bDesc", String.class));
    showTable.addField(new SqlTableField("lot", String.class));
    showTable.addField(new SqlTableField("qty", Double.class));
    showTable.addField(new SqlTableField("ttlNoteQty", Double.class));
    showTable.addField(new SqlTableField("ttlShipQty", Double.class));
    showTable.addField(new SqlTableField("ttlRetQty", Double.class));
    showTable.addField(new SqlTableField("ttlOutQty", Double.class));
    showTable.addField(new SqlTableField("basicUnitCode", String.class));

    // When this index is null no row is filtered here. Otherwise a merged row whose key is absent
    // from it is skipped.
    TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);

    // From here chkTable is the merged table, one row per key. Loop positions therefore no longer
    // match footer rows, which is why findFooterRow is used below.
    chkTable = loadChkTable(entity.getModuleType(), chkTable, priceTable, priceTableIndex, item, beId);

    for(int rec = 1 ; rec <= chkTable.size() ; rec++) {
      if (condChkIndex != null) {
        int chkIndex = condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys));
        if (chkIndex <= 0) {
          continue;
        }
      }

      if (!BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) {
        continue;
      }

      // A delivery's / receipt's line loaded straight from the order has no notice to check against.
      if (!fromOrigin(item) && !getNoteQtyPrefix(item).equals(chkTable.getValueStr(rec, "sourceType"))) {
        continue;
      }

      // myIndex is zero or less when the procedure returned no row for this key. Parameters read
      // from myTable then fall back to 0.
      int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys));

      // The merged row keeps the values of the first footer row with its key.
      int footerRec = findFooterRow(footer, chkTable, rec, keys);

      // Parameters backed by an EJB method are computed from the footer row. The others take the
      // tolerance, the converted line quantity, or the same-named column of the procedure row, in
      // that order of precedence.
      for (BsRuleParam param : paramList) {
        if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
          BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), footerRec, tolerance);
        } else {
          if (param.getName().equals("tolerance")) {
            param.setValue(tolerance);
          } else if (param.getName().equals("curQty")){
            double value = chkTable.getDouble(rec, "curQty");
            param.setValue(value);
          }else if(myTable.isFieldExist(param.getName())) {
            double value = 0d;
            if (myIndex > 0) {
              value = myTable.getDouble(myIndex, param.getName());
            }
            param.setValue(value);
          }
        }
      }

      Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
      if (ConvertLib.toBoolean(result)) {
        Object retValue = null;
        // Reuses the formula result when the return formula is the same string, instead of
        // evaluating it a second time.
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

        // For merged rows this is the comma-joined list of item numbers, e.g. "1,3".
        showTable.setValue(rowIndex, "itemNo", chkTable.getValue(rec, "curItemNo"));
        showTable.setValue(rowIndex, "bDesc", chkTable.getValue(rec, "bDesc"));
        showTable.setValue(rowIndex, "qty", chkTable.getValue(rec, "curQty"));

        if (myIndex > 0) {
          if (!fromOrigin(item)) {
            showTable.setValue(rowIndex, "sourceCode", myTable.getValueStr(myIndex,"sourceCode"));
          }
          showTable.setValue(rowIndex, "proCode", myTable.getValueStr(myIndex,"proCode"));
        }

        if (!fromOrigin(item)) {
          showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec,"sourceLot"));
        } else {
          showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec,"lot"));
        }

        int unitIndex = unitTableIndex.seek(myTable.getValueStr(myIndex,"unitId"));
        if (unitIndex > 0) {
          showTable.setValue(rowIndex, "basicUnitCode", unitTable.getValueStr(unitIndex,"code"));
        }

        double orderQty = 0;
        String prefix = getNoteQtyPrefix(item);
        // The totals are read back from the row's parameter columns, so they are filled only when
        // the rule has parameters named e.g. "asoQty", "dnQtyApv" or "sretQtyNApv". Missing ones
        // count as 0.
        if (showTable.isFieldExist(prefix + "Qty")) {
          orderQty = showTable.getDouble(rowIndex, prefix + "Qty");
        }

        showTable.setValue(rowIndex, "ttlNoteQty", orderQty);

        double shipQty = 0;
        prefix = getShipQtyPrefix(item);
        if (showTable.isFieldExist(prefix + "QtyApv")) {
          shipQty += showTable.getDouble(rowIndex, prefix + "QtyApv");
        }
        if (showTable.isFieldExist(prefix + "QtyNApv")) {
          shipQty += showTable.getDouble(rowIndex, prefix + "QtyNApv");
        }

        showTable.setValue(rowIndex, "ttlShipQty", shipQty);

        double retQty = 0;
        prefix = getRetQtyPrefix(item);
        if (showTable.isFieldExist(prefix + "QtyApv")) {
          retQty += showTable.getDouble(rowIndex, prefix + "QtyApv");
        }
        if (showTable.isFieldExist(prefix + "QtyNApv")) {
          retQty += showTable.getDouble(rowIndex, prefix + "QtyNApv");
        }

        showTable.setValue(rowIndex, "ttlRetQty", retQty);

        // Outstanding is note minus shipped plus returned, floored at zero. For example 100 - 80 +
        // 5 = 25, while 100 - 120 + 5 = -15 is shown as 0.
        double outQty = orderQty - shipQty + retQty;
        showTable.setValue(rowIndex, "ttlOutQty", outQty > 0 ? outQty : 0);
      }
    }

    // 顯示結果
    chkResult.setBeId(beId);
    // Status is true when no row was listed.
    chkResult.setStatus(showTable.size() == 0);
    chkResult.setShowTable(showTable);
    chkResult.setBrowseItems(getBrowseItems(entity.getModuleType(), item, beId));
    chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));
    return chkResult;
  }

  /**
   * "aso" for dnt/asot rules, otherwise "asi". It is combined with "Qty" to name the parameter
   * holding the note quantity.
   */
  public String getNoteQtyPrefix(BsRuleItem item) {
    return fromSales(item) ? "aso" : "asi";
  }

  /**
   * Combined with "QtyApv" and "QtyNApv"; both columns are summed into the shipped total.
   */
  public String getShipQtyPrefix(BsRuleItem item) {
    return fromSales(item) ? "dn" : "an";
  }

  public String getRetQtyPrefix(BsRuleItem item) {
    return fromSales(item) ? "sret" : "pret";
  }

  /**
   * asot and asit lines are grouped by product and lot. dnt and ant lines are grouped by their
   * source document, source type, source lot and product, so lines from different sources stay
   * separate.
   */
  public String[] getKeys(BsRuleItem item) {
    return fromOrigin(item) ?
        new String[]{
            "proId",
            "lot"
        } :
        new String[]{
            "sourceId",
            "sourceType",
            "sourceLot",
            "proId"
        };
  }

  /**
   * Only the dnt and ant procedures take the key list as a third, single-quoted argument. Callers
   * read three tables from the returned list.
   */
  public List<SqlTable> loadOverShipNote(BsRuleItem item, Long beId, Long recoredId, String proList) {
    // proList is embedded in a quoted SQL literal, so quotes must be doubled
    String escapedProList = proList == null ? null : proList.replace("'", "''");
    String sql = "";
    if (fromAso(item)) {
      sql = "CALL l_aso_dn (" + beId + ", " + recoredId + ")";
    } else if (fromDn(item)) {
      sql = "CALL l_dn_aso (" + beId + ", " + recoredId + ", '" + escapedProList + "')";
    } else if (fromAsi(item)) {
      sql = "CALL l_asi_an (" + beId + ", " + recoredId + ")";
    } else if (fromAn(item)) {
      sql = "CALL l_an_asi (" + beId + ", " + recoredId + ", '" + escapedProList + "')";
    }
    return CawDs.getSqlResults(sql);
  }

  /**
   * Adds curQty and curItemNo to the given table and merges its rows by the rule's keys into a new
   * table, which it returns. The first row with a key is copied as is, and later rows with that
   * key are folded in by calcMapping.
   */
  public SqlTable loadChkTable(String moduleName, SqlTable chkTable, SqlTable priceTable, TableStaticIndexAdapter priceTableIndex, BsRuleItem item, long beId) {
    String qtyField = "qty";
    String unitField = "unitId";
    // The qty1 and unit1Id pair is used only when both fields exist; otherwise qty and unitId are
    // used.
    if (chkTable.isFieldExist("qty1") && chkTable.isFieldExist("unit1Id")) {
      qtyField = "qty1";
      unitField = "unit1Id";
    }

    chkTable.addField(new SqlTableField("curItemNo", String.class));
    chkTable.addField(new SqlTableField("curQty", Double.class));

    SqlTable myTable = chkTable.genEmptyTable();

    for(int rec = 1; rec <= chkTable.size(); rec++) {
      int priceIndex = priceTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, new String[]{"proId", unitField}));
      if (priceIndex > 0) {
        // The cast keeps the ratio from integer division. For example qty 10 with ratioN 12 and
        // ratioD 1 gives 120, rounded to the module's quantity decimals. Lines with no ratio row
        // keep their raw quantity.
        double qty = MathLib.round(chkTable.getDouble(rec, qtyField)
            * ((double) priceTable.getInteger(priceIndex, "ratioN") / priceTable.getInteger(priceIndex, "ratioD")),
            TradeUtil.getQtyDecimal(beId, moduleName));
        chkTable.setValue(rec, "curQty", qty);
      } else {
        chkTable.setValue(rec, "curQty", chkTable.getDouble(rec, qtyField));
      }

      chkTable.setValue(rec, "curItemNo", chkTable.getValueStr(rec, "itemNo"));

      int myIndex = -1;
      // Linear search over the rows merged so far, so the work grows with the square of the line
      // count. The first match wins.
      for (int i = 1; i <= myTable.size(); i++) {
        if (BsRuleCheckerUtil.getKeyStr(myTable, i, getKeys(item))
            .equals(BsRuleCheckerUtil.getKeyStr(chkTable, rec, getKeys(item)))) {
          myIndex = i;
          break;
        }
      }
      if (myIndex == -1) {
        myIndex = myTable.addRow();
        SqlTableLib.copyRow(rec, chkTable, myIndex, myTable);
      } else {
        myTable.setValue(myIndex, "curItemNo", myTable.getValueStr(myIndex, "curItemNo") + ","
            + chkTable.getValueStr(rec, "curItemNo"));
        BsRuleCheckerUtil.calcMapping(item, myTable, myIndex, chkTable, rec);
      }
    }

    // Runs once, after all rows have been merged.
    BsRuleCheckerUtil.calcMapping_avg(item, myTable);
    return myTable;
  }

  public boolean fromDn(BsRuleItem item) {
    return "dnt".equals(item.getChkTable());
  }

  public boolean fromAn(BsRuleItem item) {
    return "ant".equals(item.getChkTable());
  }

  public boolean fromAso(BsRuleItem item) {
    return "asot".equals(item.getChkTable());
  }

  public boolean fromAsi(BsRuleItem item) {
    return "asit".equals(item.getChkTable());
  }

  public boolean fromSales(BsRuleItem item) {
    return fromDn(item) || fromAso(item);
  }

  /**
   * asot and asit are the documents checked by product and lot. dnt and ant are checked per source
   * line and show the source code.
   */
  public boolean fromOrigin(BsRuleItem item) {
    return fromAso(item) || fromAsi(item);
  }

  /**
   * Column order here sets the browse layout. The asot and asit rules omit the source code, note
   * total and outstanding columns. Numeric columns use the module's quantity decimals.
   */
  public List<BrowseItem> getBrowseItems(String moduleName, BsRuleItem item, long beId) {
    int d = TradeUtil.getQtyDecimal(beId, moduleName);
    List<BrowseItem> bsItems = new ArrayList<>();
    bsItems.add(new BrowseItem("itemNo", "cawText", "item", "char30"));
    if (!fromOrigin(item)) {
      bsItems.add(new BrowseItem("sourceCode", "cawText", "ce01_core.tranCode", "char30"));
    }
    bsItems.add(new BrowseItem("proCode", "cawText", "ce01_core.proCode", "char30"));
    bsItems.add(new BrowseItem("lot", "cawText", "ce01_trdg.lot", "char30"));
    bsItems.add(new BrowseItem("bDesc", "cawText", "ce01_core.bDesc", "char80"));
    if (!fromOrigin(item)) {
      bsItems.add(new BrowseItem("ttlNoteQty", "cawNum", getNoteQtyMess(), "n_number11_4", 120, false, d));
    }
    bsItems.add(new BrowseItem("ttlShipQty", "cawNum", getShipQtyMess(), "n_number11_4", 120, false, d));
    bsItems.add(new BrowseItem("ttlRetQty", "cawNum", getRetQtyMess(), "n_number11_4", 120, false, d));
    if (!fromOrigin(item)) {
      bsItems.add(new BrowseItem("ttlOutQty", "cawNum", "ce01_core.outQty1", "n_number11_4", 120, false, d));
    }
    bsItems.add(new BrowseItem("qty", "cawNum", "ce01_trdg.curQty", "n_number11_4", 120, false, d));
    bsItems.add(new BrowseItem("basicUnitCode", "cawText", "ce01_core.basicUnit", "char80"));
    return bsItems;
  }

  public String getNoteQtyMess() {
    return "ce01_trdg.orderQty";
  }

  /**
   * Finds the first footer row with the same key values as the merged row. When none matches, it
   * falls back to the merged row's position.
   */
  private int findFooterRow(SqlTable footer, SqlTable chkTable, int rec, String[] keys) {
    int row = MacSqlTableLib.seek(footer, keys, chkTable, rec);
    return row > 0 ? row : rec;
  }

  public String getShipQtyMess() {
    return "ce01_trdg.shipQty";
  }

  public String getRetQtyMess() {
    return "ce01_trdg.retQty";
  }
}
