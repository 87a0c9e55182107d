/*
 * Flags document lines whose net unit price is below the product's minimum price, after that
 * minimum is converted to the document currency and the line's unit. underPrice sends the distinct
 * product and unit pairs, with the document date, to l_procons, which returns minimum prices,
 * currencies and units; each result is indexed so the loop can seek by key or id. For each line
 * that passes the condition index and the condition formula, the params are filled, netup from the
 * line and minUp from the converted minimum, and a true formula adds a show row with currency and
 * unit codes.
 */
package com.zaldator.erp.trdg.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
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
import java.util.Date;
import java.util.List;

public class UnderPriceChecker {

  /**
   * Returns null when the check table is missing or the procedure returns no minimum-price rows;
   * otherwise status is true only when no line added a show row.
   */
  public BsRuleChkResult underPrice(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
    BsRuleChkResult chkResult = new BsRuleChkResult();

    SqlTable chkTable = entity.getData(item.getChkTable());
    if (chkTable == null)
      return null;

    // proId and unitId build the distinct list, the condition lookup and the seek key for each
    // check row. The minimum-price index below builds its key from proId and priceId, the name
    // under which l_procons returns the line's unitId (a price row id).
    String[] keys = new String[]{"proId", "unitId"};
    String proList = MacXMLUtil.buildXmlString(MacSqlTableLib.selectDistinctTable(chkTable, keys), keys);
    // Header values come from row 1 of the main data: curId and rate drive the currency conversion
    // of minUp, and tDate is passed to the procedure as text.
    Long beId = entity.getMainData().getLong(1, "beId");
    Long curId = entity.getMainData().getLong(1, "curId");
    double rate = entity.getMainData().getDouble(1, "rate");
    String tDate = DateLib.dateToString((Date)entity.getMainData().getValue(1, "tDate"));

    // The result sets are used by position: 0 holds minimum prices, 1 currencies and 2 units.
    List<SqlTable> resultList = loadMinUp(beId, proList, tDate);
    SqlTable myTable = resultList.get(0);
    SqlTable curTable = resultList.get(1);
    SqlTable unitTable = resultList.get(2);
    if (myTable == null || myTable.size() == 0)
      return null;

    TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
      @Override
      public String getIndexKey() {
        return BsRuleCheckerUtil.getKeyStr(src, srcRow, new String[]{"proId", "priceId"});
      }
    };
    myTableIndex.action();

    // Currency and unit rows are indexed by id alone. They are looked up later by the document's
    // curId and by the minimum price's currency and unit ids.
    TableStaticIndexAdapter curTableIndex = new TableStaticIndexAdapter(curTable) {
      @Override
      public String getIndexKey() {
        return src.getValueStr(srcRow, "id");
      }
    };
    curTableIndex.action();
    TableStaticIndexAdapter unitTableIndex = new TableStaticIndexAdapter(unitTable) {
      @Override
      public String getIndexKey() {
        return src.getValueStr(srcRow, "id");
      }
    };
    unitTableIndex.action();

    //result
    SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
    showTable.addField(new SqlTableField("itemNo", String.class));
    showTable.addField(new SqlTableField("proCode", String.class));
    showTable.addField(new SqlTableField("bDesc", String.class));
    showTable.addField(new SqlTableField("curCode", String.class));
    showTable.addField(new SqlTableField("unitCode", String.class));
    showTable.addField(new SqlTableField("minUp2", Number.class));
    showTable.addField(new SqlTableField("minUpCurCode", String.class));
    showTable.addField(new SqlTableField("minUpUnitCode", String.class));

    TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);
    for (int rec = 1; rec <= chkTable.size(); rec++) {
      if (condChkIndex != null && condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0)
        continue;
      if (BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) {
        // The line's proId and unitId key string matches the index's proId and priceId key.
        int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys));
        for (BsRuleParam param : paramList) {
          if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
            // Server-side params receive the line's own row number.
            BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), rec, tolerance);
          } else {
            if (param.getName().equals("tolerance")) {
              param.setValue(tolerance);
            } else if (param.getName().equals("netup")) {
              // netup starts as the unit price times (100 + disc) / 100, rounded to unit-price
              // decimals: up 10 and disc -5 give 9.5. When qty is non-zero, amount divided by qty
              // replaces it: amt 38 and qty 4 give 9.5.
              double value = MathLib.round(chkTable.getDouble(rec, getUpField()) * (100 + chkTable.getDouble(rec, "disc")) / 100, TradeUtil.getUpDecimal(beId));
              if (chkTable.getDouble(rec, "qty") != 0)
                value = MathLib.round(chkTable.getDouble(rec, getAmtField()) / chkTable.getDouble(rec, "qty"), TradeUtil.getUpDecimal(beId));
              param.setValue(value);
            } else if (param.getName().equals("minUp")) {
              // minUp stays 0 when no minimum-price row matches the line.
              double value = 0;
              if (myIndex > 0) {
                double myrate = 1;
                // Currency conversion applies only when the minimum price has a positive currency
                // id that differs from the document's and both rates are positive (a document
                // without its currency, as a blacklisted customer's, has rate 0). For example,
                // minUp 100, minUpRate 7.8 and document rate 1 gives 780.
                if (myTable.getLong(myIndex, "minUpCurId") > 0 && curId != myTable.getLong(myIndex, "minUpCurId") && myTable.getDouble(myIndex, "minUpRate") > 0 && rate > 0) {
                  myrate = myTable.getDouble(myIndex, "minUpRate") / rate;
                }

                // The unit factor applies only when the minimum price has a positive unit id
                // different from the row's unitId. It divides minUpRatioD/minUpRatioN by
                // ratioD/ratioN: 12/1 against 1/1 gives 12, so minUp 5 becomes 60 when the
                // currencies match.
                double myunit = 1;
                if (myTable.getLong(myIndex, "minUpUnitId") > 0 && myTable.getValueNum(myIndex, "unitId") != myTable.getValueNum(myIndex, "minUpUnitId")) {
                  myunit = myTable.getValueNum(myIndex, "minUpRatioD") / myTable.getValueNum(myIndex, "minUpRatioN") / (myTable.getValueNum(myIndex, "ratioD") / myTable.getValueNum(myIndex, "ratioN"));
                }
                // The currency and unit factors are multiplied before a single rounding to
                // unit-price decimals.
                value = MathLib.round(myTable.getDouble(myIndex, "minUp") * myrate * myunit, TradeUtil.getUpDecimal(beId));
              }
              param.setValue(value);
            }
          }
        }

        Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
        // A true formula marks the line as below minimum. The return value reuses the result when
        // both formulas are the same.
        if (ConvertLib.toBoolean(result)) {
          Object retValue = null;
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

          if (myIndex > 0) {
            showTable.setValue(rowIndex, "proCode", myTable.getValueStr(myIndex, "proCode"));
            // minUp2 shows the minimum price as the procedure returned it, while the minUp param
            // holds the converted value.
            showTable.setValue(rowIndex, "minUp2", myTable.getValueStr(myIndex, "minUp"));
          }

          // curCode is the document currency, looked up by curId whether or not a minimum price
          // matched.
          int curIndex = curTableIndex.seek(String.valueOf(curId));
          if (curIndex > 0) {
            showTable.setValue(rowIndex, "curCode", curTable.getValueStr(curIndex, "code"));
          }
          // The minimum-price currency and both unit codes are looked up only when a minimum-price
          // row matched.
          curIndex = myIndex > 0 ? curTableIndex.seek(myTable.getValueStr(myIndex, "minUpCurId")) : 0;
          if (curIndex > 0) {
            showTable.setValue(rowIndex, "minUpCurCode", curTable.getValueStr(curIndex, "code"));
          }

          // unitCode comes from the price row's unitId, not from the line.
          int unitIndex = myIndex > 0 ? unitTableIndex.seek(myTable.getValueStr(myIndex, "unitId")) : 0;
          if (unitIndex > 0) {
            showTable.setValue(rowIndex, "unitCode", unitTable.getValueStr(unitIndex, "code"));
          }
          unitIndex = myIndex > 0 ? unitTableIndex.seek(myTable.getValueStr(myIndex, "minUpUnitId")) : 0;
          if (unitIndex > 0) {
            showTable.setValue(rowIndex, "minUpUnitCode", unitTable.getValueStr(unitIndex, "code"));
          }

        }
      }
    }

    chkResult.setBeId(beId);
    chkResult.setStatus(showTable.size() == 0);
    chkResult.setShowTable(showTable);
    chkResult.setBrowseItems(getBrowseItems(beId));
    chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));

    return chkResult;
  }

  /**
   * The procedure gets beId, the quoted XML list of product and unit pairs, and the date text.
   */
  private List<SqlTable> loadMinUp(Long beId, String proList, String tDate) {
    // quotes doubled so the list stays a single SQL string literal
    String sqlProList = proList == null ? null : proList.replace("'", "''");
    String sql = "CALL l_procons (" + beId + ", '" + sqlProList + "', '" + tDate + "')";
    return CawDs.getSqlResults(sql);
  }

  /**
   * Column definitions for the show table. The price columns use the unit-price decimals for the
   * business entity.
   */
  private List<BrowseItem> getBrowseItems(long beId) {
    int upDecimal = TradeUtil.getUpDecimal(beId);

    List<BrowseItem> bsItems = new ArrayList<>();
    bsItems.add(new BrowseItem("itemNo", "cawText", "item", "char30"));
    bsItems.add(new BrowseItem("proCode", "cawText", "ce01_core.proCode", "char30"));
    bsItems.add(new BrowseItem("bDesc", "cawText", "ce01_core.bDesc", "char80"));
    bsItems.add(new BrowseItem("netup", "cawNum", "ce01_core.netup", "number13_4", 120, false, upDecimal));
    bsItems.add(new BrowseItem("curCode", "cawText", "ce01_core.cur", "char80"));
    bsItems.add(new BrowseItem("unitCode", "cawText", "ce01_core.unit", "char80"));
    bsItems.add(new BrowseItem("minUp2", "cawNum", "ce01_core.minUp", "number13_4", 120, false, upDecimal));
    bsItems.add(new BrowseItem("minUpCurCode", "cawText", "ce01_core.minUp_Cur", "char80"));
    bsItems.add(new BrowseItem("minUpUnitCode", "cawText", "ce01_core.minUp_Unit", "char80"));

    return bsItems;
  }

  /**
   * Names the line column that netup reads as the unit price; getAmtField names the amount column
   * used when qty is non-zero.
   */
  public String getUpField() {
    return "up";
  }

  public String getAmtField() {
    return "amt";
  }

}
