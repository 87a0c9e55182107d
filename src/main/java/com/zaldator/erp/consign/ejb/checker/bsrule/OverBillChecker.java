/*
 * Checks the lines of a consignment document against quantities already billed, returned and still
 * outstanding, and reports each line where a configured formula is true. overBill copies the
 * checked table, merges its lines by key with unit-converted quantities, and calls one of three
 * stored procedures to load per-key totals, price ratios and units. Each merged line fills the
 * rule parameters, evaluates the formula, and on a true result adds a display row with derived
 * billed, returned and outstanding quantities. fromCdn, fromSiCdn, fromCsr and fromOrigin decide
 * the keys, procedure, skip rules and displayed columns.
 */
package com.zaldator.erp.consign.ejb.checker.bsrule;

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

public class OverBillChecker {
  /**
   * Returns null when there is nothing to check: no lines, a record id of 0 in the origin case, or
   * no rows from the procedure. Otherwise the result's status is true only when no line met the
   * formula.
   */
  public BsRuleChkResult overBill(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList,
                         SqlEntity entity, double tolerance) {
    BsRuleChkResult chkResult = new BsRuleChkResult();
    SqlTable footer = entity.getData(item.getChkTable());
    SqlTable chkTable = footer.genEmptyTable();
    // The always-true condition appends every footer row, unfiltered, into chkTable; loadChkTable
    // later rewrites its quantities and merges its rows.
    ITableAppend footerAppend = new TableAppendAuto(chkTable, footer) {
      @Override
      public boolean condition() {
        return true;
      }
    };
    footerAppend.action();

    Long recoredId = entity.getMainData().getLong(1, "id");

    // Only the origin case stops here on a record id of 0. The other cases still call their
    // procedure with that id and the product list.
    if (chkTable == null || chkTable.size() <= 0 || (fromOrigin(item) && recoredId == 0)) {
      return null;
    }

    Long beId = entity.getMainData().getLong(1, "beId");
    String[] keys = getKeys(item);

    // The distinct key combinations become the XML product list for the si and csr procedures; the
    // cdn procedure takes only beId and the record id.
    String proList = MacXMLUtil.buildXmlString(MacSqlTableLib.selectDistinctTable(chkTable, keys), keys);

    // The three tables are read by position as per-key totals, price ratio rows and unit rows, so
    // the procedure must return them in that order.
    List<SqlTable> resultList = loadOverBill(item, beId, recoredId, proList);

    SqlTable myTable = resultList.get(0);
    SqlTable priceTable = resultList.get(1);
    SqlTable unitTable = resultList.get(2);

    if (myTable == null || myTable.size() == 0) {
      return null;
    }

    // Each index maps a key string to a row number, and the code below treats a seek result above
    // 0 as a found row.
    TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
      @Override
      public String getIndexKey() {
        return BsRuleCheckerUtil.getKeyStr(src, srcRow, keys);
      }
    };
    myTableIndex.action();
    // Price rows are indexed by proId and priceId, but loadChkTable looks them up with each line's
    // proId and unitId.
    TableStaticIndexAdapter priceTableIndex = new TableStaticIndexAdapter(priceTable) {
      @Override
      public String getIndexKey() {
        return BsRuleCheckerUtil.getKeyStr(src, srcRow, new String[]{"proId", "priceId"});
      }
    };
    priceTableIndex.action();
    TableStaticIndexAdapter unitTableIndex = new TableStaticIndexAdapter(unitTable) {
      @Override
      public String getIndexKey() {
        return src.getValueStr(srcRow, "id");
      }
    };
    unitTableIndex.action();

    // Parameter columns come from initShowTable. The art, consignCdn and consignCsr quantity
    // columns read below exist only when a parameter with that name is configured, which is why
    // each read is guarded by isFieldExist.
    SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
    showTable.addField(new SqlTableField("itemNo", String.class));
    showTable.addField(new SqlTableField("sourceCode", String.class));
    showTable.addField(new SqlTableField("proCode", String.class));
    showTable.addField(new SqlTableField("bDesc", String.class));
    showTable.addField(new SqlTableField("lot", String.class));
    showTable.addField(new SqlTableField("qty", Number.class));
    showTable.addField(new SqlTableField("ttlBillQty", Number.class));
    showTable.addField(new SqlTableField("consignCdnQty", Number.class));
    showTable.addField(new SqlTableField("ttlOutQty", Number.class));
    showTable.addField(new SqlTableField("ttlRetQty", Number.class));

    showTable.addField(new SqlTableField("basicUnitCode", String.class));

    TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);

    // From here on, chkTable holds one merged row per key, so the loop evaluates each key once.
    chkTable = loadChkTable(entity.getModuleType(), chkTable, priceTable, priceTableIndex, item, beId);

    // end header, begin item
    for (int rec = 1; rec <= chkTable.size(); ++rec) {
      if (condChkIndex != null && condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0) {
        continue;
      }

      if (isContinue(item, chkTable, rec)) {
        continue;
      }

      int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys));
      // The same parameter objects are reused for every line, so a parameter that matches no
      // branch keeps the value it had for the previous line.
      for (BsRuleParam param : paramList) {
        if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
          BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), MacSqlTableLib.seek(footer, keys, chkTable, rec), tolerance);
        } else if (param.getName().equals("tolerance")) {
          param.setValue(tolerance);
        } else if (param.getName().equals("curQty")) {
          // curQty is the merged, unit-converted quantity; for example, two lines of 3 boxes at 12
          // per box give 72.
          double value = chkTable.getDouble(rec, "qty");
          param.setValue(value);
        } else if (myTable.isFieldExist(param.getName())) {
          // A key with no totals row from the procedure counts as 0 for that parameter.
          double value = 0;
          if (myIndex > 0)
            value = myTable.getDouble(myIndex, param.getName());
          param.setValue(value);
        }
      }

      Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
      if (ConvertLib.toBoolean(result)) {
        Object retValue = null;
        // When both formulas are the same string, the first result is reused instead of being
        // evaluated again.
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

        showTable.setValue(rowIndex, "itemNo", chkTable.getValueStr(rec, "itemNo"));
        showTable.setValue(rowIndex, "bDesc", chkTable.getValueStr(rec, "bDesc"));
        showTable.setValue(rowIndex, "qty", chkTable.getDouble(rec, "qty"));

        // Without a totals row, the source code, product code and unit code stay empty.
        if (myIndex > 0){
          if (!fromOrigin(item)) {
            showTable.setValue(rowIndex, "sourceCode", myTable.getValueStr(myIndex, "sourceCode"));
          }
          showTable.setValue(rowIndex, "proCode", myTable.getValueStr(myIndex, "proCode"));
        }

        // The lot shown is the one in the key set: the source lot for non-origin checks, the
        // line's own lot for origin checks.
        if (!fromOrigin(item)) {
          showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "sourceLot"));
        } else {
          showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "lot"));
        }

        // This seek runs only when myIndex is positive, so the unit code is filled only when a
        // unit row is found.
        int unitIndex = myIndex > 0 ? unitTableIndex.seek(myTable.getValueStr(myIndex, "unitId")) : 0;
        if (unitIndex > 0) {
          showTable.setValue(rowIndex, "basicUnitCode", unitTable.getValueStr(unitIndex, "code"));
        }
        // The billed quantity sums the approved and unapproved art columns that exist; for
        // example, 30 plus 20 gives 50.
        double billQty = 0;
        String prefix = "art";
        if (showTable.isFieldExist(prefix + "QtyApv")) {
          billQty += showTable.getDouble(rowIndex, prefix + "QtyApv");
        }
        if (showTable.isFieldExist(prefix + "QtyNApv")) {
          billQty += showTable.getDouble(rowIndex, prefix + "QtyNApv");
        }
        showTable.setValue(rowIndex, "ttlBillQty", billQty);

        double orderQty = 0;
        prefix = "consignCdn";
        if (showTable.isFieldExist(prefix + "Qty")) {
          orderQty = showTable.getDouble(rowIndex, prefix + "Qty");
        }
        showTable.setValue(rowIndex, "consignCdnQty", orderQty);

        double csrQty = 0;
        prefix = "consignCsr";
        if (showTable.isFieldExist(prefix + "QtyApv")) {
          csrQty += showTable.getDouble(rowIndex, prefix + "QtyApv");
        }
        if (showTable.isFieldExist(prefix + "QtyNApv")) {
          csrQty += showTable.getDouble(rowIndex, prefix + "QtyNApv");
        }
        showTable.setValue(rowIndex, "ttlRetQty", csrQty);
        // Outstanding is the consigned quantity less returns and bills, floored at 0: 100 - 20 -
        // 50 gives 30, while 100 - 20 - 90 = -10 shows 0.
        double outQty =  orderQty - csrQty - billQty;
        showTable.setValue(rowIndex, "ttlOutQty", outQty > 0 ? outQty : 0);

      }
    }

    chkResult.setBeId(beId);
    chkResult.setStatus(showTable.size() == 0);
    chkResult.setShowTable(showTable);
    chkResult.setBrowseItems(getBrowseItems(entity.getModuleType(), item, beId));
    chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));
    return chkResult;
  }


  /**
   * Non-origin keys include the source id, type and lot, so the same product from two source lines
   * stays as two rows.
   */
  private String[] getKeys(BsRuleItem item) {
    return fromOrigin(item) ? new String[]{"proId", "lot"} : new String[]{"sourceId", "sourceType", "sourceLot", "proId"};
  }

  /**
   * beId and recoredId are numbers joined straight into the call, and only the string proList is
   * escaped. The cdn call ignores proList.
   */
  private List<SqlTable> loadOverBill(BsRuleItem item, Long beId, Long recoredId, String proList) {
    String sql = "";
    if (fromCdn(item)) {
      sql = "CALL l_consigncdn_bill (" + beId + ", " + recoredId + ")";
    } else if (fromSiCdn(item)) {
      sql = "CALL l_consigncdn_bill_si (" + beId + ", " + recoredId + ", '" + escapeSql(proList) + "')";
    } else if (fromCsr(item)) {
      sql = "CALL l_consigncdn_bill_csr (" + beId + ", " + recoredId + ", '" + escapeSql(proList) + "')";
    }
    return CawDs.getSqlResults(sql);
  }

  // doubles single quotes so the value stays inside its SQL string literal
  private static String escapeSql(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Rewrites qty in the given chkTable and returns a new table with one row per key. Each qty is
   * multiplied by ratioN/ratioD from the price row that matches proId and unitId, then rounded to
   * the quantity decimals for beId and the module; for example, 3 at 12/1 becomes 36. A line with
   * no price row keeps its qty.
   */
  private SqlTable loadChkTable(String moduleName, SqlTable chkTable, SqlTable priceTable, TableStaticIndexAdapter priceTableIndex,
                                 BsRuleItem item, long beId) {
    SqlTable myTable = chkTable.genEmptyTable();
    for (int rec = 1; rec <= chkTable.size(); ++rec) {
      // convert qty by the unit ratio
      int priceIndex = priceTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, new String[]{"proId", "unitId"}));
      if (priceIndex > 0) {
        // Casting to double keeps the ratio fractional; integer division of 1/12 would give 0.
        double qty = MathLib.round(chkTable.getDouble(rec, "qty") * (
            (double) priceTable.getInteger(priceIndex, "ratioN") / priceTable.getInteger(priceIndex, "ratioD")),
            TradeUtil.getQtyDecimal(beId, moduleName));
        chkTable.setDouble(rec, "qty", qty);
      }

      // merge rows with the same key
      int myIndex = -1;
      for (int i = 1; i <= myTable.size(); ++i) {
        if (BsRuleCheckerUtil.getKeyStr(myTable, i, getKeys(item)).equals(
            BsRuleCheckerUtil.getKeyStr(chkTable, rec, getKeys(item)))) {
          myIndex = i;
          break;
        }
      }
      // The first line of a key is copied whole. Later lines only append their item number and add
      // their qty: items 1 and 3 with qty 36 and 12 give itemNo "1,3" and qty 48, and the other
      // fields come from item 1.
      if (myIndex == -1) {
        myIndex = myTable.addRow();
        SqlTableLib.copyRow(rec, chkTable, myIndex, myTable);
      } else {
        myTable.setValue(myIndex, "itemNo",
            myTable.getValueStr(myIndex, "itemNo") + "," + chkTable.getValueStr(rec, "itemNo"));
        myTable.setValue(myIndex, "qty",
            myTable.getDouble(myIndex, "qty") + chkTable.getDouble(rec, "qty"));
      }
    }
    return myTable;
  }

  /**
   * Returns true to skip a line. That happens for completed lines, for lines with a source id of 0
   * outside the origin case, and, for si and csr checks, for lines not sourced from consignCdn.
   * Any one match skips the line.
   */
  private boolean isContinue(BsRuleItem item, SqlTable chkTable, int rec) {
    boolean isContinue = false;

    if (chkTable.isFieldExist("completed") && chkTable.getBoolean(rec, "completed"))
      isContinue = true;
    if (chkTable.getLong(rec, "sourceId") == 0 && !fromOrigin(item)) {
      isContinue = true;
    }
    if (fromSiCdn(item) && !chkTable.getString(rec, "sourceType").equals("consignCdn")) {
      isContinue = true;
    }
    if (fromCsr(item) && !chkTable.getString(rec, "sourceType").equals("consignCdn")) {
      isContinue = true;
    }
    return isContinue;
  }
  private boolean fromCdn(BsRuleItem item) {
    return "consigncdnt".equals(item.getChkTable());
  }

  /**
   * fromSiCdn and fromCsr need both the table and the rule name to match, while fromCdn checks
   * only the table.
   */
  private boolean fromSiCdn(BsRuleItem item) {
    return "art".equals(item.getChkTable()) && "overBill(consignCdn)".equals(item.getName());
  }

  private boolean fromCsr(BsRuleItem item) {
    return "consigncsrt".equals(item.getChkTable()) && "overBill(consignCdn)".equals(item.getName());
  }

  /**
   * The origin case is the cdn case. The key set, the skip rules, the lot field and the displayed
   * columns all branch on this method.
   */
  private boolean fromOrigin(BsRuleItem item) {
    return fromCdn(item);
  }

  /**
   * Source code, consigned quantity and outstanding quantity appear only outside the origin case,
   * and every numeric column uses the quantity decimals for beId and the module.
   */
  private List<BrowseItem> getBrowseItems(String moduleName, BsRuleItem item, long beId){
    int qtyDecimal = TradeUtil.getQtyDecimal(beId, moduleName);
    List<BrowseItem> bsItems = new ArrayList<>();
    bsItems.add(new BrowseItem("itemNo", "cawText", "item", "char30"));

    if (!fromOrigin(item)) {
      bsItems.add(new BrowseItem("sourceCode", "cawText", "ce01_core.tranCode", "char30"));
    }
    bsItems.add(new BrowseItem("proCode", "cawText", "ce01_core.proCode", "char30"));

    bsItems.add(new BrowseItem("lot", "cawText", "ce01_trdg.lot", "char30"));

    bsItems.add(new BrowseItem("bDesc", "cawText", "ce01_core.bDesc", "char80"));
    if (!fromOrigin(item)) {
      bsItems.add(new BrowseItem("consignCdnQty", "cawNum", "ce01_consign.consignCdnQty", "n_number11_4",
          120, false, qtyDecimal));
    }

    bsItems.add(new BrowseItem("ttlRetQty", "cawNum", "ce01_trdg.retQty", "n_number11_4",
        120, false, qtyDecimal));

    bsItems.add(new BrowseItem("ttlBillQty", "cawNum", "ce01_trdg.invQty", "n_number11_4",
        120, false, qtyDecimal));
    if (!fromOrigin(item)) {
      bsItems.add(new BrowseItem("ttlOutQty", "cawNum", "ce01_core.outQty1", "n_number11_4",
          120, false, qtyDecimal));
    }
    bsItems.add(new BrowseItem("qty", "cawNum", "ce01_trdg.curQty", "n_number11_4",
        120, false, qtyDecimal));

    bsItems.add(new BrowseItem("basicUnitCode", "cawText", "ce01_core.basicUnit", "char80"));
    return  bsItems;
  }
}
