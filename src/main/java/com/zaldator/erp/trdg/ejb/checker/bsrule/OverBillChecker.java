/*
 * Checks a document's lines against quantities already recorded elsewhere, as returned by a stored
 * procedure chosen from the rule item, and collects each line that breaks the rule into a result
 * table. overBill copies the checked detail table and calls loadOverBill to fetch reference, price
 * and unit tables, which it indexes. It then merges lines with loadChkTable and evaluates the rule
 * formula for each merged row, with parameters filled from the reference table. The from*
 * predicates pick a mode from the checked table name and the rule name, and the keys, procedure,
 * quantity sign and displayed columns all branch on that mode. The result passes only when no row
 * was added to the show table.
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

/**
 * Holds no fields; each call works only on its arguments and on the tables the database returns.
 */
public class OverBillChecker {

  /**
   * Returns null, not a result, when there are no detail lines, when an origin-mode record is
   * unsaved (id 0), or when the procedure returns no reference rows, so callers must treat null as
   * nothing to report.
   */
  public BsRuleChkResult overBill(BsRuleItem item, List<BsRuleParam> paramList,
                                  List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
    BsRuleChkResult chkResult = new BsRuleChkResult();
    SqlTable footer = entity.getData(item.getChkTable());
    SqlTable chkTable = footer.genEmptyTable();
    // The anonymous condition accepts every row, so chkTable becomes a full copy of the footer;
    // later steps add columns and merge rows on this copy while footer stays intact for the EJB
    // parameter lookups.
    ITableAppend footerAppend = new TableAppendAuto(chkTable, footer) {
      @Override
      public boolean condition() {
        return true;
      }
    };
    footerAppend.action();
    final Long recoredId = entity.getMainData().getLong(1, "id");
    // Origin-mode procedures are keyed only on the record id, so an unsaved record (id 0) is not
    // checked.
    if (chkTable == null || chkTable.size() <= 0 || (fromOrigin(item) && recoredId == 0)) {
      return null;
    }
    Long beId = entity.getMainData().getLong(1, "beId");
    // keys are both the merge key and the lookup key: product and lot in origin modes, and source
    // id, source type, source lot and product otherwise.
    final String[] keys = getKeys(item);
    // Duplicate key combinations are collapsed before being serialized to XML; only the
    // invoice-mode procedures receive this list.
    String proList = MacXMLUtil.buildXmlString(
        MacSqlTableLib.selectDistinctTable(chkTable, keys), keys);
    List<SqlTable> resultList = loadOverBill(item, beId, recoredId, proList);
    // The procedure's result sets are read by position: reference quantities per key first, then
    // price ratios, then units.
    SqlTable myTable = resultList.get(0);
    SqlTable priceTable = resultList.get(1);
    SqlTable unitTable = resultList.get(2);
    if (myTable == null || myTable.size() == 0) {
      return null;
    }
    // Each adapter's action builds a lookup from key string to row number; seek yields a positive
    // row number on a match, which later code tests with > 0.
    TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
      @Override
      public String getIndexKey() {
        return BsRuleCheckerUtil.getKeyStr(src, srcRow, keys);
      }
    };
    myTableIndex.action();
    TableStaticIndexAdapter priceTableIndex = new TableStaticIndexAdapter(priceTable) {
      @Override
      public String getIndexKey() {
        return BsRuleCheckerUtil.getKeyStr(src, srcRow, new String[] {"proId", "priceId"});
      }
    };
    priceTableIndex.action();
    // Units are keyed by id alone, so a reference row's unitId resolves to the unit code shown as
    // basicUnitCode.
    TableStaticIndexAdapter unitTableIndex = new TableStaticIndexAdapter(unitTable) {
      @Override
      public String getIndexKey() {
        return src.getValueStr(srcRow, "id");
      }
    };
    unitTableIndex.action();

    SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
    showTable.addField(new SqlTableField("itemNo", String.class));
    showTable.addField(new SqlTableField("sourceCode", String.class));
    showTable.addField(new SqlTableField("proCode", String.class));
    showTable.addField(new SqlTableField("bDesc", String.class));
    showTable.addField(new SqlTableField("lot", String.class));
    showTable.addField(new SqlTableField("qty", Number.class));
    showTable.addField(new SqlTableField("ttlBillQty", Number.class));
    // The order-quantity column name depends on the mode: overBill on art gives ttldnQty,
    // overBill(Sr) gives ttlsretQty, overBill on apt gives ttlanQty, and anything else gives
    // ttlpretQty; the same mapping is repeated where the value is filled and in getBrowseItems,
    // and all three must stay in step.
    String str = fromSi(item) ? "dn" : fromSiSr(item) ? "sret" : fromPi(item) ? "an" : "pret";
    showTable.addField(new SqlTableField("ttl" + str + "Qty", Number.class));
    showTable.addField(new SqlTableField("basicUnitCode", String.class));

    // A null index means no condition restricts the check and every row is considered; otherwise
    // only rows whose key is found in it are checked.
    TableStaticIndexAdapter condChkIndex =
        BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);
    // From here on chkTable holds one merged row per key with curQty and curItemNo, so the loop
    // visits keys rather than the original lines.
    chkTable = loadChkTable(entity.getModuleType(), chkTable, priceTable, priceTableIndex, item, beId);
    for (int rec = 1; rec <= chkTable.size(); rec++) {
      if ((condChkIndex == null || condChkIndex
          .seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) > 0)
          && !isContinue(item, chkTable, rec)) {

        // 条件公式校验
        if (!BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) {
          continue;
        }

        // Zero or negative when the reference data has no row for this key; reference parameters
        // then become 0.
        int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys));
        // 构建参数
        for (BsRuleParam param : paramList) {
          // Parameters that name both an EJB class and a method are computed by the utility
          // against the footer row found for this key, not against the merged row.
          if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
            BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), MacSqlTableLib.seek(footer, keys, chkTable, rec),
                tolerance);
          } else {
            if (param.getName().equals("tolerance")) {
              param.setValue(tolerance);
            } else if (param.getName().equals("curQty")) {
              double value = chkTable.getDouble(rec, "curQty");
              // Return modes flip the sign, so a merged quantity of -5 is evaluated as 5; the
              // displayed qty column is flipped the same way.
              if (fromSiSr(item) || fromPiPr(item)) {
                value = -1 * value;
              }
              param.setValue(value);
            } else {
              // A parameter that matches no reference column is not set here and keeps whatever
              // value it held from the previous row.
              if (myTable.isFieldExist(param.getName())) {
                double value = 0;
                if (myIndex > 0) {
                  value = myTable.getDouble(myIndex, param.getName());
                }
                param.setValue(value);
              }
            }
          }
        }
        // 条件公式校验
        Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
        // A true formula marks this key as breaking the rule and adds one show row for it.
        if (ConvertLib.toBoolean(result)) {
          // 条件公式成立
          Object retValue = null;
          // When the return formula is the same text as the check formula, its result is reused
          // instead of being evaluated a second time.
          if (item.getFormula().equals(item.getRetFormula())) {
            retValue = result;
          } else {
            retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
          }
          int rowIndex = showTable.addRow();
          showTable.setValue(rowIndex, "retValue",
              BsRuleCheckerUtil.getValue(item.getRetType(), retValue));
          // 赋值参数
          for (BsRuleParam param : paramList) {
            showTable.setValue(rowIndex, param.getName(),
                BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));
          }

          // curItemNo holds the comma-joined item numbers of every line merged into this key, for
          // example 3,7.
          showTable.setValue(rowIndex, "itemNo", chkTable.getValueStr(rec, "curItemNo"));
          showTable.setValue(rowIndex, "bDesc", chkTable.getValueStr(rec, "bDesc"));
          showTable.setValue(rowIndex, "qty",
              chkTable.getDouble(rec, "curQty") * (!fromSiSr(item) && !fromPiPr(item) ? 1 : -1));
          if (myIndex > 0) {
            if (!fromOrigin(item)) {
              showTable.setValue(rowIndex, "sourceCode", myTable.getValueStr(myIndex, "sourceCode"));
            }
            showTable.setValue(rowIndex, "proCode", myTable.getValueStr(myIndex, "proCode"));
          }
          if (!fromOrigin(item)) {
            showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "sourceLot"));
          } else {
            showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "lot"));
          }
          int unitIndex = unitTableIndex.seek(myTable
              .getValueStr(myIndex, "unitId"));
          // basicUnitCode stays unset when the unit id is not in the unit table.
          if (unitIndex > 0) {
            showTable.setValue(rowIndex, "basicUnitCode",
                unitTable.getValueStr(unitIndex, "code"));
          }
          // The billed quantity is the sum of the approved and unapproved parameter columns,
          // prefixed art in sales modes and apt in purchase modes; a column absent from the show
          // table adds nothing, so artQtyApv 8 and artQtyNApv 2 give 10.
          double billQty = 0;
          String prefix = fromSales(item) ? "art" : "apt";
          if (showTable.isFieldExist(prefix + "QtyApv")) {
            billQty += showTable.getDouble(rowIndex, prefix + "QtyApv");
          }
          if (showTable.isFieldExist(prefix + "QtyNApv")) {
            billQty += showTable.getDouble(rowIndex, prefix + "QtyNApv");
          }
          showTable.setValue(rowIndex, "ttlBillQty", billQty);

          // Copies the order-side parameter value, such as dnQty, into the display column named
          // during setup; it stays 0 when that parameter column is absent.
          double orderQty = 0;
          prefix = fromSi(item) ? "dn" : (fromSiSr(item) ? "sret" : (fromPi(item) ? "an" : "pret"));
          if (showTable.isFieldExist(prefix + "Qty")) {
            orderQty = showTable.getDouble(rowIndex, prefix + "Qty");
          }
          showTable.setValue(rowIndex, "ttl" + prefix + "Qty", orderQty);

        }
      }
    }

    chkResult.setBeId(beId);
    // The rule passes only when no key satisfied the formula.
    chkResult.setStatus(showTable.size() == 0);
    chkResult.setShowTable(showTable);
    chkResult.setBrowseItems(getBrowseItems(entity.getModuleType(), item, beId));
    chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(),
        showTable));

    return chkResult;
  }

  private String[] getKeys(BsRuleItem item) {
    if (fromOrigin(item)) {
      return new String[] {"proId", "lot"};
    }
    return new String[] {"sourceId", "sourceType", "sourceLot", "proId"};
  }

  /**
   * Origin modes pass only the business entity and record id, while invoice and invoice-return
   * modes also pass the escaped XML key list as a quoted literal; when no mode matches, sql stays
   * empty.
   */
  private List<SqlTable> loadOverBill(BsRuleItem item, Long beId, Long recoredId,
                                      String proList) {
    String sql = "";
    String safeProList = escapeSqlLiteral(proList);
    if (fromDn(item)) {
      sql = "CALL l_dn_bill (" + beId + ", " + recoredId + ")";
    } else if (fromAn(item)) {
      sql = "CALL l_an_bill (" + beId + ", " + recoredId + ")";
    } else if (fromSr(item)) {
      sql = "CALL l_sr_bill (" + beId + ", " + recoredId + ")";
    } else if (fromPr(item)) {
      sql = "CALL l_pr_bill (" + beId + ", " + recoredId + ")";
    } else if (fromSi(item)) {
      sql = "CALL l_si_bill (" + beId + ", " + recoredId + ", '" + safeProList + "')";
    } else if (fromPi(item)) {
      sql = "CALL l_pi_bill (" + beId + ", " + recoredId + ", '" + safeProList + "')";
    } else if (fromSiSr(item)) {
      sql = "CALL l_sisr_bill (" + beId + ", " + recoredId + ", '" + safeProList + "')";
    } else if (fromPiPr(item)) {
      sql = "CALL l_pipr_bill (" + beId + ", " + recoredId + ", '" + safeProList + "')";
    }
    return CawDs.getSqlResults(sql);
  }

  // 转义单引号与反斜杠，避免拼接进SQL字符串时被截断
  private String escapeSqlLiteral(String value) {
    // A null value is returned as null, which string concatenation then writes as the text null.
    if (value == null) {
      return null;
    }
    // For example, a'b becomes a''b and a\b becomes a\\b.
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * Adds curItemNo and curQty to the passed table in place, then returns a new table with one row
   * per key, which replaces chkTable in overBill.
   */
  private SqlTable loadChkTable(String moduleName, SqlTable chkTable, SqlTable priceTable,
      TableStaticIndexAdapter priceTableIndex, BsRuleItem item, long beId) {
    chkTable.addField(new SqlTableField("curItemNo", String.class));
    chkTable.addField(new SqlTableField("curQty", Double.class));

    SqlTable myTable = chkTable.genEmptyTable();
    for (int rec = 1; rec <= chkTable.size(); rec++) {
      int priceIndex = priceTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, new String[] {"proId", "unitId"}));
      if (priceIndex > 0) {
        // The cast keeps the ratio from truncating: qty 3 with ratioN 12 and ratioD 1 gives 36,
        // and qty 2 with ratioN 1 and ratioD 3 gives 0.6667 when the module uses four quantity
        // decimals.
        double qty = MathLib.round(
            chkTable.getDouble(rec, "qty")
                * ((double) priceTable.getInteger(priceIndex, "ratioN") / priceTable.getInteger(priceIndex,
                "ratioD")),
            TradeUtil.getQtyDecimal(beId, moduleName));
        chkTable.setValue(rec, "curQty", qty);
      } else {
        // Without a price row, the line quantity is used unchanged.
        chkTable.setValue(rec, "curQty", chkTable.getDouble(rec, "qty"));
      }
      chkTable.setValue(rec, "curItemNo", chkTable.getValueStr(rec, "itemNo"));

      // A linear search for an earlier merged row with the same key, so merging takes time
      // quadratic in the number of lines.
      int myIndex = -1;
      for (int i = 1; i <= myTable.size(); i++) {
        if (BsRuleCheckerUtil.getKeyStr(myTable, i, getKeys(item))
            .equals(BsRuleCheckerUtil.getKeyStr(chkTable, rec, getKeys(item)))) {
          myIndex = i;
          break;
        }
      }
      if (myIndex == -1) {
        // The first line of a key is copied whole, including the curQty and curItemNo values just
        // set.
        myIndex = myTable.addRow();
        SqlTableLib.copyRow(rec, chkTable, myIndex, myTable);
      } else {
        // Each later line appends its item number and lets calcMapping fold its values into the
        // merged row.
        myTable.setValue(myIndex, "curItemNo", myTable.getValueStr(myIndex, "curItemNo") + "," +
            chkTable.getValueStr(rec, "curItemNo"));
        BsRuleCheckerUtil.calcMapping(item, myTable, myIndex, chkTable, rec);
      }
    }
    // calcMapping_avg runs once, after all merging, over the finished table.
    BsRuleCheckerUtil.calcMapping_avg(item, myTable);
    return myTable;
  }

  /**
   * Skips invoice-mode lines without a source document (sourceId 0), and lines whose sourceType
   * does not match the mode: dn for overBill on art, an on apt, and sret or pret for the return
   * variants. Origin-mode lines are never skipped.
   */
  private boolean isContinue(BsRuleItem item, SqlTable chkTable, int rec) {
    boolean isContinue = false;
    if (chkTable.getLong(rec, "sourceId") == 0 && !fromOrigin(item)) {
      isContinue = true;
    }
    if ((fromSi(item) && !chkTable.getString(rec, "sourceType").equals("dn"))
        || (fromPi(item) && !chkTable.getString(rec, "sourceType").equals("an"))
        || (fromSiSr(item) && !chkTable.getString(rec, "sourceType").equals("sret"))
        || (fromPiPr(item) && !chkTable.getString(rec, "sourceType").equals("pret"))) {
      isContinue = true;
    }
    return isContinue;
  }

  private boolean fromDn(BsRuleItem item) {
    return "dnt".equals(item.getChkTable());
  }

  private boolean fromAn(BsRuleItem item) {
    return "ant".equals(item.getChkTable());
  }

  /**
   * art and apt serve both invoice and invoice-return checks, and the rule name overBill,
   * overBill(Sr) or overBill(Pr) tells them apart; a rule on art or apt with any other name
   * matches none of the modes.
   */
  private boolean fromSi(BsRuleItem item) {
    return "art".equals(item.getChkTable()) && "overBill".equals(item.getName());
  }

  private boolean fromPi(BsRuleItem item) {
    return "apt".equals(item.getChkTable()) && "overBill".equals(item.getName());
  }

  private boolean fromSr(BsRuleItem item) {
    return "srett".equals(item.getChkTable());
  }

  private boolean fromPr(BsRuleItem item) {
    return "prett".equals(item.getChkTable());
  }

  private boolean fromSiSr(BsRuleItem item) {
    return "art".equals(item.getChkTable()) && "overBill(Sr)".equals(item.getName());
  }

  private boolean fromPiPr(BsRuleItem item) {
    return "apt".equals(item.getChkTable()) && "overBill(Pr)".equals(item.getName());
  }

  /**
   * Drives the art versus apt prefix, so any item outside these four modes, including an unmatched
   * one, is treated as a purchase.
   */
  private boolean fromSales(BsRuleItem item) {
    return fromDn(item) || fromSi(item) || fromSr(item) || fromSiSr(item);
  }

  /**
   * Origin modes check the dnt, ant, srett and prett tables directly, keyed by product and lot
   * with no source document.
   */
  private boolean fromOrigin(BsRuleItem item) {
    return fromDn(item) || fromAn(item) || fromSr(item) || fromPr(item);
  }

  /**
   * Column names here must match the show table's columns; the quantity columns use the module's
   * quantity decimal setting.
   */
  private List<BrowseItem> getBrowseItems(String moduleName, BsRuleItem item, long beId) {
    int qtyDecimal = TradeUtil.getQtyDecimal(beId, moduleName);
    List<BrowseItem> bsItems = new ArrayList<BrowseItem>();
    bsItems.add(new BrowseItem("itemNo", "cawText", "item", "char30"));
    if (!fromOrigin(item)) {
      bsItems.add(new BrowseItem("sourceCode", "cawText", "ce01_core.tranCode", "char30"));
    }
    bsItems.add(new BrowseItem("proCode", "cawText", "ce01_core.proCode", "char30"));
    bsItems.add(new BrowseItem("lot", "cawText", "ce01_trdg.lot", "char30"));
    bsItems.add(new BrowseItem("bDesc", "cawText", "ce01_core.bDesc", "char80"));
    if (!fromOrigin(item)) {
      String str = fromSi(item) ? "dn" : (fromSiSr(item) ? "sret" : (fromPi(item) ? "an" : "pret"));
      // Both return modes use a shared ret label for the order-quantity column while keeping their
      // mode-specific column name.
      String mess = fromSiSr(item) || fromPiPr(item) ? "ret" : str;
      bsItems.add(new BrowseItem("ttl" + str + "Qty", "cawNum", "ce01_trdg." + mess + "Qty",
          "n_number11_4", 120, false, qtyDecimal));
    }
    bsItems.add(new BrowseItem("ttlBillQty", "cawNum", "ce01_trdg.invQty", "n_number11_4", 120,
        false, qtyDecimal));
    bsItems.add(new BrowseItem("qty", "cawNum", "ce01_trdg.curQty", "n_number11_4", 120,
        false, qtyDecimal));
    bsItems.add(new BrowseItem("basicUnitCode", "cawText", "ce01_core.basicUnit", "char80"));

    return bsItems;
  }

}
