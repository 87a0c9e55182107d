/*
 * Checks deposit figures on trade documents against a business-rule formula and collects every
 * failing row for display. Module types recReg, payReg, drIni and dpIni are settlement documents;
 * any other module type is treated as an origin order (fromOrigin). overDeposit serialises the
 * distinct key values of the checked table to XML. It calls one of four stored procedures, chosen
 * in loadOverDeposit, to get per-order deposit figures, and indexes them by orderType and orderId.
 * It then rebuilds the checked rows as one row per source order (loadChkTable) and evaluates the
 * rule's formula row by row. The receive or pay flag decides which deposit column is shown.
 */
package com.zaldator.erp.trdgac.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrdgacOverDepositChecker {

  public TrdgacOverDepositChecker() {
  }

  /**
   * Pay side: the payDepositAmt column is used.
   */
  public BsRuleChkResult overPayDeposit(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
    return overDeposit(item, paramList, condList, entity, tolerance,false);
  }

  /**
   * Receive side: the recDepositAmt column is used.
   */
  public BsRuleChkResult overRecDeposit(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
    return overDeposit(item, paramList, condList, entity, tolerance,true);
  }


  /**
   * Returns null when the checked table is empty or the procedure's first result has no rows.
   * Otherwise the status is true only when no row failed the formula.
   */
  public BsRuleChkResult overDeposit(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance, boolean isRec) {
    BsRuleChkResult chkResult = new BsRuleChkResult();
    SqlTable chkTable = MacSqlTableLib.copyTable(entity.getData(item.getChkTable()));
    if (chkTable != null && chkTable.size() > 0) {
      String tranType = getTranType(entity, item);
      // For drIni and dpIni every row is marked with the DEPOSIT settle type, so loadChkTable's
      // settle-type filter keeps them all. The iterator yields row numbers as Integer values.
      if(fromIni(entity, item)) {
        chkTable.addField(new SqlTableField("settleType", String.class));
        for (Iterator iterator = chkTable.iterator(); iterator.hasNext();) {
          int i = (Integer) iterator.next();
          chkTable.setValue(i,"settleType", BsFlowAccUtil.DEPOSIT);
        }
      }
      long beId = entity.getMainData().getLong(1, "beId");
      long tranId = entity.getMainData().getLong(1, "id");
      // Origin mode keys on the document's own header fields. Settlement mode keys on the
      // source-order reference and amounts.
      String[] keys = getKeys(entity, item);

      String orderList = MacXMLUtil.buildXmlString(MacSqlTableLib.selectDistinctTable(chkTable, keys), keys);
      List<SqlTable> resultList = loadOverDeposit(item, entity, beId, tranType, tranId,
          orderList);
      // Only the first result set returned by the procedure is read.
      SqlTable myTable = resultList.get(0);
      if (myTable != null && myTable.size() != 0) {
        String[] myTableKeys = {"orderType", "orderId"};
        // Indexes the procedure rows by orderType plus orderId, so each rebuilt check row can find
        // its order's figures with seek.
        TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
          @Override
          public String getIndexKey() {
            return BsRuleCheckerUtil.getKeyStr(src, srcRow, myTableKeys);
          }
        };
        myTableIndex.action();
        SqlTable showTable  = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
        if (!fromOrigin(entity, item)) {
          showTable.addField(new SqlTableField("orderCode", String.class));
        }
        showTable.addField(new SqlTableField("curCode", String.class));
        showTable.addField(new SqlTableField("depositAmt", Number.class));
        if(isRec) {
          showTable.addField(new SqlTableField("recDepositAmt", Number.class));
        }else {
          showTable.addField(new SqlTableField("payDepositAmt", Number.class));
        }
        // A null condition index means every row is checked. Otherwise a row is checked only when
        // its key is found in the index (seek above 0).
        TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);
        // From here on, chkTable holds one row per source order rather than the entity's original
        // lines.
        chkTable = loadChkTable(entity, chkTable, item, beId);
        for (int rec = 1; rec <= chkTable.size(); rec++) {
          if (condChkIndex == null || condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec,
              keys)) > 0) {
            int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, myTableKeys));
            for (BsRuleParam param : paramList) {
              // Parameters without an EJB class and method are filled here. Tolerance comes from
              // the argument, recDepositAmt and payDepositAmt come from the same-named procedure
              // columns, and depositAmt comes from the "deposit" column. The continue skips
              // processParam for all of them.
              if (StringLib.isEmpty(param.getEjbClass()) || StringLib.isEmpty(param.getEjbMethod())) {
                if(MacUtil.isIn(param.getName(), new String[]{"tolerance"})){
                  param.setValue(tolerance);
                }else if(MacUtil.isIn(param.getName(), new String[]{"recDepositAmt"})) {
                  double value = myTable.getDouble(myIndex, param.getName());
                  param.setValue(value);
                }else if(MacUtil.isIn(param.getName(), new String[]{"payDepositAmt"})) {
                  double value = myTable.getDouble(myIndex, param.getName());
                  param.setValue(value);
                }else if(param.getName().equals("depositAmt")){
                  double value = myTable.getDouble(myIndex, "deposit");
                  param.setValue(value);
                }
                continue;
              }
              BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), rec, tolerance);
            }
            Object result = BsRuleCheckerUtil.processFormula(item.getFormula(),
                paramList);
            // The parameter objects are shared and overwritten for each row, so their current
            // values are copied into the show table straight away when a row fails.
            if (ConvertLib.toBoolean(result)) {
              Object retValue = null;
              // When the return formula equals the check formula, the result already computed is
              // reused instead of evaluating it a second time.
              if (item.getFormula().equals(item.getRetFormula())) {
                retValue = result;
              } else {
                retValue = BsRuleCheckerUtil.processFormula(
                    item.getRetFormula(), paramList);
              }
              int rowIndex = showTable.addRow();
              showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(),retValue));
              for (BsRuleParam param : paramList) {
                showTable.setValue(rowIndex, param.getName(),
                    BsRuleCheckerUtil.getValue(param.getType(),param.getValue()));
              }
              showTable.setValue(rowIndex, "orderCode", myTable.getValue(myIndex, "orderCode"));
              showTable.setValue(rowIndex, "curCode", myTable.getValue(myIndex, "curCode"));
              if(isRec) {
                showTable.setValue(rowIndex, "recDepositAmt", myTable.getValue(myIndex, "recDepositAmt"));
              }else {
                showTable.setValue(rowIndex, "payDepositAmt", myTable.getValue(myIndex, "payDepositAmt"));
              }
              showTable.setValue(rowIndex, "depositAmt", myTable.getDouble(myIndex, "deposit"));
            }
          }
        }
        chkResult.setBeId(beId);
        // Status is true only if no row was added to the show table.
        chkResult.setStatus(showTable.size() == 0);
        chkResult.setShowTable(showTable);
        chkResult.setBrowseItems(getBrowseItems(entity, item, isRec));
        chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));
        return chkResult;
      }
    }
    return null;
  }

  /**
   * Origin mode yields a single row copied from row 1, with orderType taken from ce01Module and
   * orderId from id. Settlement mode keeps only DEPOSIT rows whose sTranType matches the origin
   * transaction type, producing one row per sTranType and sTranId. For example, lines for po 10,
   * po 10 and po 11 give two rows, and the second po 10 line is folded into the first through
   * calcMapping.
   */
  public SqlTable loadChkTable(SqlEntity entity, SqlTable chkTable, BsRuleItem item, long beId) {
    SqlTable myTable = chkTable.genEmptyTable();
    myTable.addField(new SqlTableField("orderType", String.class));
    myTable.addField(new SqlTableField("orderId", Long.class));
    if(fromOrigin(entity, item)) {
      int myIndex = myTable.addRow();
      SqlTableLib.copyRow(1, chkTable, myIndex, myTable);
      myTable.setValue(myIndex, "orderType",chkTable.getValueStr(1, "ce01Module"));
      myTable.setValue(myIndex, "orderId", chkTable.getLong(1,"id"));
    }else {
      for (int rec = 1; rec <= chkTable.size(); rec++) {
        if (!chkTable.getValueStr(rec, "settleType").equals(BsFlowAccUtil.DEPOSIT)
            || !MacUtil.isIn(chkTable.getValueStr(rec, "sTranType"), new String[]{getOriginTranType(entity, item)})) {
          continue;
        }
        String[] keys = {"orderType", "orderId"};
        String[] chkTableKeys = {"sTranType","sTranId"};
        int myIndex = -1;
        // Linear search, so each source order appears only once. Later lines for the same order
        // are mapped into its row.
        for (int i = 1; i <= myTable.size(); i++) {
          if (BsRuleCheckerUtil.getKeyStr(myTable, i, keys).equals(BsRuleCheckerUtil.getKeyStr(chkTable, rec, chkTableKeys))) {
            myIndex = i;
            break;
          }
        }
        if (myIndex == -1) {
          myIndex = myTable.addRow();
          SqlTableLib.copyRow(rec, chkTable, myIndex, myTable);
          myTable.setValue(myIndex, "orderType",myTable.getValue(myIndex, "sTranType"));
          myTable.setValue(myIndex, "orderId", myTable.getValue(myIndex, "sTranId"));
        } else {
          BsRuleCheckerUtil.calcMapping(item, myTable, myIndex, chkTable, rec);
        }
      }
    }
    // Averaging mappings run once over the finished table, after every row has been merged.
    BsRuleCheckerUtil.calcMapping_avg(item, myTable);
    return myTable;
  }

  public List<SqlTable> loadOverDeposit(BsRuleItem item, SqlEntity entity, long beId, String tranType, long tranId,
      String orderList) {
    String sql = "";
    // Both strings are escaped before being embedded in single-quoted literals.
    orderList = escapeSqlLiteral(orderList);
    tranType = escapeSqlLiteral(tranType);
    // Origin mode picks the po or so procedure by module type. Settlement mode uses the pay
    // procedure for payReg and dpIni and the receive procedure for every other settlement type.
    if(fromOrigin(entity, item)) {
      if(getTranType(entity, item).equals("po")) {
        sql = "CALL trdgac_l_over_po_deposit (" + beId + ", '" + orderList + "')";
      }else {
        sql = "CALL trdgac_l_over_so_deposit (" + beId + ", '" + orderList + "')";
      }
    }else {
      if(MacUtil.isIn(getTranType(entity, item),new String[]{"payReg","dpIni"})) {
        sql = "CALL trdgac_l_over_pay_deposit (" + beId + ", '" + tranType + "', " + tranId + ", '"
            + orderList + "')";
      }else {
        sql = "CALL trdgac_l_over_rec_deposit (" + beId + ", '" + tranType + "', " + tranId + ", '"
            + orderList + "')";
      }
    }
    return CawDs.getSqlResults(sql);
  }

  private static String escapeSqlLiteral(String value) {
    if (value == null) {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * The transaction type is simply the entity's module type.
   */
  public String getTranType(SqlEntity entity, BsRuleItem item) {
    return entity.getModuleType();
  }

  /**
   * The origin transaction type is derived from the checked table's name: recregt and maindrini
   * map to oldso, payregt and maindpini map to po, and any other table gives an empty string.
   */
  public String getOriginTranType(SqlEntity entity, BsRuleItem item) {
    if(MacUtil.isIn(item.getChkTable(), new String[] {"recregt","maindrini"})) {
      return "oldso";
    }else if(MacUtil.isIn(item.getChkTable(), new String[] {"payregt","maindpini"})) {
      return "po";
    }
    return "";
  }

  public String[] getKeys(SqlEntity entity, BsRuleItem item){
    if(fromOrigin(entity, item)) {
      return new String[] {"ce01Module","id","curId", "rate", "code", "deposit"};
    }
    return new String[] {"settleType","sTranType", "sTranId", "curId", "amt", "domAmt"};
  }

  /**
   * True for every module type except the four settlement types.
   */
  public boolean fromOrigin(SqlEntity entity, BsRuleItem item) {
    return !MacUtil.isIn(entity.getModuleType(), new String[]{"recReg", "payReg", "drIni", "dpIni"});
  }

  /**
   * The two initial-balance types, a subset of the settlement types.
   */
  public boolean fromIni(SqlEntity entity, BsRuleItem item) {
    return MacUtil.isIn(entity.getModuleType(), new String[]{"drIni", "dpIni"});
  }

  /**
   * Mirrors the show table's extra columns. orderCode is listed only in settlement mode, and the
   * currency column gets width 60.
   */
  public List<BrowseItem> getBrowseItems(SqlEntity entity, BsRuleItem item, boolean isRec) {
    List<BrowseItem> bsItems = new ArrayList<>();
    if(!fromOrigin(entity, item)) {
      bsItems.add(new BrowseItem("orderCode", "cawText", "ce01_core.orderNo","char30"));
    }
    bsItems.add(new BrowseItem("curCode", "cawText", "ce01_core.cur","char30",60));
    bsItems.add(new BrowseItem("depositAmt", "cawNum", "ce01_core.deposit","n_number14_2"));
    if(isRec) {
      bsItems.add(new BrowseItem("recDepositAmt", "cawNum","ce01_core.recAmt","n_number14_2"));
    }else {
      bsItems.add(new BrowseItem("payDepositAmt", "cawNum","ce01_core.payAmt","n_number14_2"));
    }
    return bsItems;
  }

}
