/*
 * Evaluates a configured business-rule formula per line, comparing line quantities with totals
 * loaded from the database, and lists the lines where it holds. overPrq copies the configured line
 * table and loads summary, price and unit tables through a stored procedure. loadChkTable then
 * merges lines sharing a key while converting quantities, and each merged line is checked into a
 * show table. fromOrigin picks the mode: prqprt uses product and lot keys and the requisition
 * procedure. Any other table (order mode) uses source keys, the order procedure, and only lines
 * sourced from 'prqPr'.
 */
package com.zaldator.erp.prq.ejb.checker.bsrule;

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

public class OverPrqChecker {
  public BsRuleChkResult overPrq(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList,
      SqlEntity entity, final double tolerance) {

    BsRuleChkResult chkResult = new BsRuleChkResult();
    SqlTable footer = entity.getData(item.getChkTable());
    // Rows are copied into an empty table of the same shape, so fields added later go on the copy
    // rather than the entity's table; the condition accepts every row.
    SqlTable chkTable = footer.genEmptyTable();

    ITableAppend footerAppend = new TableAppendAuto(chkTable, footer) {

      @Override
      public boolean condition() {
        return true;
      }
    };

    footerAppend.action();

    Long recoredId = entity.getMainData().getLong(1, "id");

    // There is nothing to check when the table is empty, or in requisition mode when the record id
    // is still 0.
    if(chkTable==null || chkTable.size() <= 0 || (fromOrigin(item) && recoredId==0) ){
      return null;
    }

    Long beId = entity.getMainData().getLong(1, "beId");

    String[] keys = getKeys(item);

    // Distinct key combinations are passed as XML; only the order procedure receives this list.
    String proList = MacXMLUtil.buildXmlString(MacSqlTableLib.selectDistinctTable(chkTable,keys),keys);

    List<SqlTable> resultList = loadOverPrq( item, beId, recoredId, proList) ;
    // The procedure's result sets are used by position: the per-key summary, then prices, then
    // units.
    SqlTable myTable = resultList.get(0);
    SqlTable priceTable = resultList.get(1);
    SqlTable unitTable = resultList.get(2);

    if(myTable == null || myTable.size() == 0) {
      return null;
    }

    // Summary rows are indexed by the same keys as the lines, so each line finds its totals with
    // one seek. A seek result of 0 or less means no match.
    TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
      @Override
      public String getIndexKey() {
        return BsRuleCheckerUtil.getKeyStr(src, srcRow, keys);
      }
    };

    myTableIndex.action();

    TableStaticIndexAdapter priceTableIndex =
        new TableStaticIndexAdapter(priceTable) {
          @Override
          public String getIndexKey() {
            // This is indexed by proId and priceId, and loadChkTable looks it up with a line's
            // proId and unitId.
            return BsRuleCheckerUtil.getKeyStr(src, srcRow, new String[] {"proId", "priceId"});
          }
        };

    priceTableIndex.action();

    TableStaticIndexAdapter unitTableIndex =
        new TableStaticIndexAdapter(unitTable) {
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
    showTable.addField(new SqlTableField("ttlOrderQty", Number.class));
    showTable.addField(new SqlTableField("ttlPoQty", Number.class));
    showTable.addField(new SqlTableField("basicUnitCode", String.class));

    // The index may be null, in which case no line is excluded by it.
    TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);

    // After this call chkTable holds one merged row per key, so the loop below runs per key rather
    // than per original line.
    chkTable = loadChkTable(entity.getModuleType(), chkTable,priceTable,priceTableIndex,item,beId);

    for (int rec = 1; rec <= chkTable.size(); rec++) {

      if (
          (condChkIndex != null && condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0)
      || isContinue(item,chkTable,rec)
      ) {
        continue;
      }

      if(!BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) {
        continue;
      }

      // When the summary has no row for this key, parameters read from the summary default to 0.
      int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys));

      for (BsRuleParam param : paramList) {
        // Params backed by an EJB method are evaluated through that method
        if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
          // The original footer row is located by key, so the EJB method sees the entity's own
          // line rather than the merged copy.
          BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), MacSqlTableLib.seek(footer, keys, chkTable, rec),tolerance);
        } else {
          if (param.getName().equals("tolerance")) {
            param.setValue(tolerance);
          }else if (param.getName().equals("curQty")) {
            double value = chkTable.getDouble(rec, "curQty");
            param.setValue(value);
          }else if (myTable.isFieldExist(param.getName())) {
            double value = 0;
            if(myIndex>0){
              value = myTable.getDouble(myIndex, param.getName());
            }
            param.setValue(value);
          }
        }
      }


      Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);

      if (ConvertLib.toBoolean(result)) {

        Object retValue = null;

        // When the return formula equals the check formula, the result is reused instead of being
        // evaluated twice.
        if (item.getFormula().equals(item.getRetFormula())) {
          retValue = result;
        } else {
          retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
        }

        int rowIndex = showTable.addRow();
        showTable.setValue(rowIndex, "retValue",
            BsRuleCheckerUtil.getValue(item.getRetType(), retValue));

        for (BsRuleParam param : paramList) {
          showTable.setValue(rowIndex, param.getName(),
              BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));
        }

        showTable.setValue(rowIndex, "itemNo", chkTable.getValueStr(rec, "curItemNo"));
        showTable.setValue(rowIndex, "bDesc", chkTable.getValueStr(rec,
            "bDesc"));
        showTable.setValue(rowIndex, "qty", chkTable.getValueStr(rec,"curQty"));

        if(myIndex > 0) {
          // The source code is shown only in order mode, matching the columns built in
          // getBrowseItems.
          if(!fromOrigin(item)) {
            showTable.setValue(rowIndex,"sourceCode",myTable.getValueStr(myIndex,"sourceCode"));
          }
          showTable.setValue(rowIndex, "proCode", myTable.getValueStr(myIndex, "proCode"));
        }

        // Order lines carry the lot as sourceLot and requisition lines as lot, matching the keys
        // from getKeys.
        if(!fromOrigin(item)) {
          showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "sourceLot"));
        }else {
          showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "lot"));
        }


        // The unit code comes from the summary row's unitId, so it stays blank when the key has no
        // summary row.
        int unitIndex = myIndex > 0 ? unitTableIndex.seek(myTable.getValueStr(myIndex,"unitId")) : -1;
        if(unitIndex > 0) {
          showTable.setValue(rowIndex, "basicUnitCode", unitTable.getValueStr(unitIndex, "code"));
        }

        double shipQty = 0;
        // ttlPoQty adds the approved and unapproved order quantities when the show table has those
        // columns; e.g. poQtyApv 5 and poQtyNApv 2 give 7.
        if(showTable.isFieldExist("poQtyApv")) {
          shipQty = shipQty + showTable.getDouble(rowIndex,"poQtyApv");
        }
        if(showTable.isFieldExist("poQtyNApv")) {
          shipQty = shipQty + showTable.getDouble(rowIndex,"poQtyNApv");
        }
        showTable.setValue(rowIndex,"ttlPoQty",shipQty);

        double orderQty = 0;
        if(showTable.isFieldExist("prqQty")) {
          orderQty = showTable.getDouble(rowIndex,"prqQty");
        }

        showTable.setValue(rowIndex,"ttlOrderQty",orderQty);
      }

    }

    chkResult.setBeId(beId);
    // Status is true only when no line satisfied the formula.
    chkResult.setStatus(showTable.size() == 0);
    chkResult.setShowTable(showTable);
    chkResult.setBrowseItems(getBrowseItems(entity.getModuleType(),item,beId));
    chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));

    return chkResult;
  }

  /**
   * Requisition mode keys on product and lot. Order mode keys on source id, type, lot and product,
   * so lines from different sources stay apart.
   */
  public String[] getKeys(BsRuleItem item) {

    if(fromOrigin(item)) {
      return new String[] {"proId", "lot"};
    }else {
      return new String[] {"sourceId", "sourceType", "sourceLot", "proId"};
    }

  }

  public List<SqlTable> loadOverPrq(BsRuleItem item, Long beId, Long recoredId, String proList) {

    String sql = "";
    if(fromOrigin(item)) {
      sql = "CALL l_overprq_prq (" + beId + ", " + recoredId + ")";
    }else {
      sql = "CALL l_overprq_po (" + beId + ", " + recoredId + ", '" + proList + "')";
    }
    return CawDs.getSqlResults(sql);
  }

  public SqlTable loadChkTable(String moduleName,SqlTable chkTable, SqlTable priceTable, TableStaticIndexAdapter priceTableIndex, BsRuleItem item, long beId) {
    chkTable.addField(new SqlTableField("curItemNo", String.class));
    chkTable.addField(new SqlTableField("curQty", Double.class));

    SqlTable myTable = chkTable.genEmptyTable();

    for (int rec = 1; rec <= chkTable.size(); rec++) {

      // A price row matching the line's product and unit converts qty by ratioN/ratioD, rounded to
      // the module's quantity decimals. For example, qty 3 with ratio 12/1 gives curQty 36. The
      // cast to double keeps a ratio such as 1/2 from truncating to 0. Without a match, curQty
      // equals qty.
      int priceIndex = priceTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, new String[] {"proId", "unitId"}));
      if(priceIndex > 0) {
        double qty = MathLib.round(chkTable.getDouble(rec, "qty")*((double) priceTable.getInteger(priceIndex, "ratioN")/priceTable.getInteger(priceIndex, "ratioD")), TradeUtil.getQtyDecimal(beId, moduleName));
        chkTable.setValue(rec,"curQty", qty);
      }else {
        chkTable.setValue(rec,"curQty", chkTable.getDouble(rec, "qty"));
      }

      chkTable.setValue(rec,"curItemNo",chkTable.getValueStr(rec,"itemNo"));

      // A linear search looks for an earlier merged row with the same key. The first line of a key
      // is copied. Later lines append their item number (e.g. '1' then '3' gives '1,3') and are
      // folded in by calcMapping.
      int myIndex = -1;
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
      }else {
        myTable.setValue(myIndex, "curItemNo",myTable.getValueStr(myIndex,"curItemNo")+","+chkTable.getValueStr(rec,"curItemNo"));
        BsRuleCheckerUtil.calcMapping(item, myTable, myIndex, chkTable, rec);
      }


    }
    BsRuleCheckerUtil.calcMapping_avg(item, myTable);
    return myTable;
  }

  public boolean isContinue(BsRuleItem item,SqlTable chkTable,int rec) {

    // Returns false, meaning the line is evaluated, only in requisition mode or for lines whose
    // sourceType is 'prqPr'; all other order lines are skipped.
    boolean isContinue = true;

    if(
        fromOrigin(item)
     || chkTable.getString(rec, "sourceType").equals("prqPr")
        ) {

      isContinue = false;

    }

    return isContinue;
  }

  public boolean fromOrigin(BsRuleItem item) {
    // Requisition mode is chosen exactly when the check table is prqprt.
    return "prqprt".equals(item.getChkTable());
  }

  public List<BrowseItem> getBrowseItems(String moduleName, BsRuleItem item,long beId){
    int d = TradeUtil.getQtyDecimal(beId, moduleName);
    List<BrowseItem> bsItems = new ArrayList<>();

    bsItems.add(new BrowseItem("itemNo", "cawText", "item", "char30"));

    // The source code and ttlOrderQty columns appear only in order mode. Numeric columns use the
    // quantity decimal places from TradeUtil.getQtyDecimal.
    if(!fromOrigin(item)) {
      bsItems.add(new BrowseItem("sourceCode", "cawText", "ce01_core.tranCode", "char30"));
    }
    bsItems.add(new BrowseItem("proCode", "cawText", "ce01_core.proCode", "char30"));
    bsItems.add(new BrowseItem("lot", "cawText", "ce01_trdg.lot", "char30"));
    bsItems.add(new BrowseItem("bDesc", "cawText", "ce01_core.bDesc", "char80"));

    if(!fromOrigin(item)) {
      bsItems.add(new BrowseItem("ttlOrderQty", "cawNum", "ce01_prq.prcom", "n_number11_4", 120, false, d));
    }

    bsItems.add(new BrowseItem("ttlPoQty", "cawNum", "ce01_trdg.poQty", "n_number11_4", 120, false, d));
    bsItems.add(new BrowseItem("qty", "cawNum", "ce01_trdg.curQty", "n_number11_4", 120, false, d));

    bsItems.add(new BrowseItem("basicUnitCode", "cawText", "ce01_core.basicUnit", "char80"));

    return bsItems;

  }
}
