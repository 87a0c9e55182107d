/*
 * Checks a purchase order's total against the vendor's maximum PO amount and collects the rows
 * where a business-rule formula holds. overMaxPoAmt reads beId, venId and tDate from row 1 of the
 * main data. It calls the l_vencons procedure, which returns two result sets: per-vendor limits
 * and a currency list. It indexes both, then for each row of the rule's check table fills the rule
 * parameters, evaluates the formula, and adds a show-table row when the formula is true. The
 * shared paramList objects are overwritten row by row, so each formula sees only the current row's
 * values.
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
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OverMaxPoAmtChecker {

  /**
   * Returns null when the check table is empty or the procedure returns no limit rows. Otherwise
   * it returns a result whose status is true only when the show table stayed empty. Tables are
   * 1-based.
   */
  public BsRuleChkResult overMaxPoAmt(BsRuleItem item,
      List<BsRuleParam> paramList,  List<BsRuleCond> condList, SqlEntity entity, double tolerance) {

    BsRuleChkResult chkResult = new BsRuleChkResult();
    SqlTable chkTable = entity.getData(item.getChkTable());
    if (chkTable == null || chkTable.size() <= 0) {
      return null;
    }
    // Check rows, the limit table and the condition index are all matched on venId alone.
    String[] keys = new String[]{"venId"};
    Long beId = entity.getMainData().getLong(1, "beId");
    Long venId = entity.getMainData().getLong(1, "venId");
    String tDate = DateLib.dateToString((Date)entity.getMainData().getValue(1, "tDate"));
    // Index 0 is expected to hold maxPOAmt, curId and rate per vendor, and index 1 the currencies
    // with id and code; both gets assume at least two result sets come back.
    List<SqlTable> resultList = loadOverMaxPoAmt(beId, venId, tDate);
    SqlTable myTable = resultList.get(0);
    SqlTable curTable = resultList.get(1);
    if (myTable == null || myTable.size() == 0) { return null; }

    // action() builds the index by calling getIndexKey for every row of the source table; the code
    // treats a seek result above zero as a found row.
    TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
      @Override
      public String getIndexKey() {
        return BsRuleCheckerUtil.getKeyStr(src, srcRow, keys);
      }
    };
    myTableIndex.action();

    TableStaticIndexAdapter curTableIndex = new TableStaticIndexAdapter(curTable) {
      @Override
      public String getIndexKey() {
        return src.getValueStr(srcRow, "id");
      }
    };
    curTableIndex.action();

    SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
    showTable.addField(new SqlTableField("curCode", String.class));
    showTable.addField(new SqlTableField("poAmt", Number.class));
    showTable.addField(new SqlTableField("maxPoAmt", Number.class));

    TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);
    for (int rec = 1; rec <= chkTable.size(); rec++) {

      // A null condition index means there is no key filter; otherwise rows whose key is absent
      // from it are skipped.
      if (condChkIndex != null && condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0) { continue; }
      if (!BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) { continue; }

      int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys));
      for (BsRuleParam param : paramList) {
        // 預設參數處理
        if (StringLib.isEmpty(param.getEjbClass()) || StringLib.isEmpty(param.getEjbMethod())) {

          if (param.getName().equals("tolerance")) {
            param.setValue(tolerance);
          } else if (param.getName().equals("poAmt")) {
            // poAmt is the whole order total, so it is the same for every check row.
            double value = getPoAmt(entity);
            param.setValue(value);
          } else if (param.getName().equals("maxPoAmt")) {
            double value = 0D;
            // With no limit row for the vendor, maxPoAmt stays 0.
            if (myIndex > 0) {
              value = myTable.getDouble(myIndex, "maxPOAmt");
              Long curId = entity.getMainData().getLong(1, "curId");
              double rate = entity.getMainData().getDouble(1, "rate");
              // When the currencies differ, the limit is moved into the document currency: a limit
              // of 1000 at rate 7.8 with a document rate of 1 gives 1000 * 7.8 / 1 = 7800. The
              // result is rounded to the entity's amount decimals.
              if (curId != myTable.getLong(myIndex, "curId")) {
                value = MathLib.round(value * myTable.getDouble(myIndex, "rate") / rate, MacUtil.getAmtDecimal(beId));
              }
            }

            param.setValue(value);
          }
        } else {
          // 由指定的EJB方法取得參數值
          BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), rec, tolerance);
        }
      }
      Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
      if (ConvertLib.toBoolean(result)) {
        Object retValue = null;
        // When the return formula has the same text as the test formula, the result is reused
        // instead of evaluating it again.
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

        // The currency code is looked up by the check row's curId; curCode stays empty when no
        // currency row matches.
        int curIndex = curTableIndex.seek(chkTable.getValueStr(rec, "curId"));
        if (curIndex > 0) {
          showTable.setValue(rowIndex, "curCode",
              curTable.getValueStr(curIndex, "code"));
        }
      }
    }
    chkResult.setBeId(beId);
    chkResult.setStatus(showTable.size() == 0);
    chkResult.setShowTable(showTable);
    chkResult.setBrowseItems(getBrowseItems());
    chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));
    return chkResult;
  }

  /**
   * Sums amt over all pot rows, then adds each podisc row as a charge unless its c_d is
   * "discount", which is subtracted. For example, lines of 100 and 50, a discount of 10 and a
   * charge of 5 give 145.
   */
  private double getPoAmt(SqlEntity entity) {
    SqlTable pot = entity.getData("pot");
    SqlTable podisc = entity.getData("podisc");
    double totalamt = 0D;
    double ttlCharge = 0D;
    double ttlDiscount = 0D;
    for (int i = 1; i <= pot.size(); i++) {
      totalamt = totalamt + pot.getDouble(i, "amt");
    }

    for (int i = 1; i <= podisc.size(); i++) {
      if ("discount".equals(podisc.getString(i, "c_d"))) {
        ttlDiscount += podisc.getDouble(i, "amt");
      } else {
        ttlCharge += podisc.getDouble(i, "amt");
      }
    }
    return totalamt + ttlCharge - ttlDiscount;
  }

  /**
   * Runs l_vencons with beId, venId and the date text inside quotes, and returns every result set
   * it produces.
   */
  private List<SqlTable> loadOverMaxPoAmt(Long beId, Long venId, String tDate) {
    String sql = "CALL l_vencons (" + beId + ", " + venId + ", '" + tDate + "')";
    return CawDs.getSqlResults(sql);
  }

  /**
   * Column definitions for the extra show-table fields: field name, widget, message key and
   * display format.
   */
  private List<BrowseItem> getBrowseItems() {
    List<BrowseItem> bsItems = new ArrayList<>();

    bsItems.add(new BrowseItem("curCode", "cawText", "ce01_core.curCode", "char30"));
    bsItems.add(new BrowseItem("poAmt", "cawNum", "ce01_trdg.poAmt", "n_number11_2"));
    bsItems.add(new BrowseItem("maxPoAmt", "cawNum", "ce01_core.maxPO_amt", "n_number11_2"));

    return bsItems;
  }
}
