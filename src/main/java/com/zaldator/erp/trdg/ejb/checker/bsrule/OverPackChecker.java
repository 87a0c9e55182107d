/*
 * Compares packed quantities with shipped or invoiced quantities and reports the rows where a
 * business-rule formula holds. overPack chooses a path based on the check table. For "dnt" or
 * "art" tables, overPack_dnsi loads the packing rows of the saved record through a procedure and
 * compares them with footer quantities summed by product and unit. For other tables, overPack_pack
 * groups the footer by source document, product and unit, then asks a procedure for the source
 * details of each distinct key. getKeys, fromOrigin and getBrowseItems all branch on the same
 * check-table test, so keys, columns and labels follow the chosen path; status is true only when
 * no row was reported.
 */
package com.zaldator.erp.trdg.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.group.CalcField;
import com.zaldator.core.share.data.group.GroupType;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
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
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OverPackChecker {

  /**
   * fromOrigin decides the path, and getKeys makes the same decision for the key fields each path
   * uses.
   */
  public BsRuleChkResult overPack(BsRuleItem item,
      List<BsRuleParam> paramList,  List<BsRuleCond> condList, SqlEntity entity, double tolerance) {

    if (fromOrigin(item)) {
      return overPack_dnsi(item, paramList, condList, entity, tolerance);
    }

    return overPack_pack(item, paramList, condList, entity, tolerance);
  }

  /**
   * Public, so it can be called directly. In that case the record-id test below applies only when
   * the check table is dnt or art.
   */
  public BsRuleChkResult overPack_dnsi(BsRuleItem item,
      List<BsRuleParam> paramList,  List<BsRuleCond> condList, SqlEntity entity, double tolerance) {

    BsRuleChkResult chkResult = new BsRuleChkResult();
    SqlTable footer = entity.getData(item.getChkTable());
    Long recoredId = entity.getMainData().getLong(1,"id");

    // Returns null for an empty footer, or for a dnt/art check whose record id is 0, because the
    // procedure is keyed by that id.
    if (footer == null || footer.size() <= 0 || (fromOrigin(item) && recoredId == 0L)) { return null; }

    String[] keys = getKeys(item);
    Long beId = entity.getMainData().getLong(1, "beId");

    String sql = "CALL l_overpack_dnsi (" + beId + ", " + recoredId + ", '" + entity.getModuleType() + "')";
    // The loop below iterates the procedure's packing rows, not the footer, and the rule
    // conditions are evaluated against those rows.
    SqlTable chkTable = CawDs.getSqlResult(sql);
    List<String> groupFields = Arrays.asList(keys);
    List<CalcField> calcFields = new ArrayList<>();
    CalcField cf = new CalcField();
    cf.setCalcField("qty");
    cf.setFieldName("qty");
    cf.setCalcType(GroupType.SUM);
    cf.setFieldType(SqlClassType.Num);
    calcFields.add(cf);
    // Sums footer qty by proId and unitId. For example, two lines of the same product and unit
    // with qty 3 and 5 become one row with qty 8.
    SqlTable myTable = SqlTableLib.group(footer, groupFields, calcFields);

    TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
      @Override
      public String getIndexKey() {
        return BsRuleCheckerUtil.getKeyStr(src, srcRow, keys);
      }
    };
    myTableIndex.action();

    SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
    showTable.addField(new SqlTableField("tranCode", String.class));
    showTable.addField(new SqlTableField("proCode", String.class));
    showTable.addField(new SqlTableField("shipQty", Number.class));
    showTable.addField(new SqlTableField("packQty", Number.class));
    showTable.addField(new SqlTableField("unitCode", String.class));

    TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);
    for (int rec = 1; rec <= chkTable.size(); rec++) {

      if (condChkIndex != null && condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0) { continue; }
      if (!BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) { continue; }

      int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys));
      // myIndex finds the summed quantity for this packing row's product and unit; footerIndex is
      // the footer row MacSqlTableLib.seek finds for the same keys, used for EJB-based parameters.
      int footerIndex = MacSqlTableLib.seek(footer, keys, chkTable, rec);
      for (BsRuleParam param : paramList) {
        // 預設參數處理
        if (StringLib.isEmpty(param.getEjbClass()) || StringLib.isEmpty(param.getEjbMethod())) {

          if (param.getName().equals("tolerance")) {
            param.setValue(tolerance);
          } else if (param.getName().equals("packQty")) {
            double value = chkTable.getDouble(rec, "packQty");
            param.setValue(value);
          } else if (param.getName().equals("curQty")) {
            double value = 0D;
            // curQty defaults to 0 when no footer line has this product and unit.
            if (myIndex > 0) {
              value = myTable.getDouble(myIndex, "qty");
            }
            param.setValue(value);
          }
        } else {
          // 由指定的EJB方法取得參數值
          if (footerIndex > 0) {
            BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), footerIndex, tolerance);
          } else {
            param.setValue(null);
          }
        }
      }
      Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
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

        // The packing list code from the procedure is shown as the transaction code.
        showTable.setValue(rowIndex, "tranCode", chkTable.getValueStr(rec, "packCode"));
        showTable.setValue(rowIndex, "proCode", chkTable.getValueStr(rec, "proCode"));
        showTable.setValue(rowIndex, "unitCode", chkTable.getValueStr(rec, "unitCode"));
        showTable.setValue(rowIndex, "packQty", chkTable.getDouble(rec, "packQty"));
        // shipQty is filled only when a footer group matched; otherwise it stays empty.
        if (myIndex > 0) {
          showTable.setValue(rowIndex, "shipQty", myTable.getValueStr(myIndex, "qty"));
        }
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
   * Returns null for an empty footer. Note that loadChkTable adds the curQty and shipQty columns
   * to the entity's own footer table before grouping it.
   */
  public BsRuleChkResult overPack_pack(BsRuleItem item,
      List<BsRuleParam> paramList,  List<BsRuleCond> condList, SqlEntity entity, double tolerance) {

    BsRuleChkResult chkResult = new BsRuleChkResult();
    SqlTable footer = entity.getData(item.getChkTable());
    if (footer == null || footer.size() <= 0) {
      return null;
    }
    long beId = entity.getMainData().getLong(1, "beId");
    String[] keys = getKeys(item);
    SqlTable chkTable = loadChkTable(entity.getModuleType(), footer, item, beId);

    // The distinct key rows are turned into an XML string, escaped by quoteLiteral, and passed
    // inside the quoted procedure argument. The returned rows carry sourceType, sourceCode,
    // proCode and unitCode for each key.
    String packList = MacXMLUtil.buildXmlString(MacSqlTableLib.selectDistinctTable(chkTable, keys), keys);
    String sql = "CALL l_overpack_pack (" + beId + ", '" + quoteLiteral(packList) + "')";
    SqlTable packInfo = CawDs.getSqlResult(sql);

    SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
    showTable.addField(new SqlTableField("tranType", String.class));
    showTable.addField(new SqlTableField("tranCode", String.class));
    showTable.addField(new SqlTableField("proCode", String.class));
    showTable.addField(new SqlTableField("bDesc", String.class));
    showTable.addField(new SqlTableField("shipQty", Number.class));
    showTable.addField(new SqlTableField("packQty", Number.class));
    showTable.addField(new SqlTableField("unitCode", String.class));

    // Labels for the transaction type come from the dn and siso module messages, falling back to
    // fixed message keys when a module is not registered.
    String dnMess = CawGlobal.getMess(CawGlobal.getModule("dn") != null ?
        CawGlobal.getModule("dn").getMess() : "ce01_trdg.deliveryNote");
    String siMess = CawGlobal.getMess(CawGlobal.getModule("siso") != null ?
        CawGlobal.getModule("siso").getMess() : "ce01_trdg.salesInvoice");

    TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);
    for (int rec = 1; rec <= chkTable.size(); rec++) {

      if (condChkIndex != null && condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0) { continue; }
      // Grouped rows with no source document (sourceId 0) have nothing to compare against, so they
      // are skipped.
      if (chkTable.getLong(rec, "sourceId") == 0L) { continue; }
      if (!BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) { continue; }

      for (BsRuleParam param : paramList) {
        // 預設參數處理
        if (StringLib.isEmpty(param.getEjbClass()) || StringLib.isEmpty(param.getEjbMethod())) {

          if (param.getName().equals("tolerance")) {
            param.setValue(tolerance);
          } else if (param.getName().equals("curQty")) {
            // curQty and shipQty come from the grouped row built in loadChkTable, not from a
            // single footer line.
            double value = chkTable.getDouble(rec, "curQty");
            param.setValue(value);
          } else if (param.getName().equals("shipQty")) {
            double value = chkTable.getDouble(rec, "shipQty");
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

        // -1 means no packing info was returned for this key. A sourceType of "dn" shows the
        // delivery-note label, and any other value shows the sales-invoice label.
        int myIndex = MacSqlTableLib.seek(packInfo, keys, chkTable, rec);
        if (myIndex != -1) {
          showTable.setValue(rowIndex, "tranType", packInfo.getString(myIndex, "sourceType").equals("dn") ? dnMess : siMess);
          showTable.setValue(rowIndex, "tranCode", packInfo.getValueStr(myIndex, "sourceCode"));
          showTable.setValue(rowIndex, "proCode", packInfo.getValueStr(myIndex, "proCode"));
          showTable.setValue(rowIndex, "unitCode", packInfo.getValueStr(myIndex, "unitCode"));
        }
        showTable.setValue(rowIndex, "bDesc", chkTable.getValueStr(rec, "bDesc"));
        showTable.setValue(rowIndex, "shipQty", chkTable.getDouble(rec, "shipQty"));
        // The packQty column shows the grouped current quantity, curQty.
        showTable.setValue(rowIndex, "packQty", chkTable.getDouble(rec, "curQty"));
      }
    }
    chkResult.setBeId(beId);
    chkResult.setStatus(showTable.size() == 0);
    chkResult.setShowTable(showTable);
    chkResult.setBrowseItems(getBrowseItems(entity.getModuleType(), item, beId));
    chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));
    return chkResult;
  }


  // chkTable可能會有相同鍵值的多行，因此在這邊要先group並且計算數量(及平均值)
  private SqlTable loadChkTable(String moduleName, SqlTable chkTable, BsRuleItem item, long beId) {

    // Copies qty into curQty and sqty into shipQty for each row, then finds the first grouped row
    // with the same key by linear search. The first occurrence of a key is copied whole. Later
    // occurrences are merged by calcMapping, and their shipQty replaces the stored one (the last
    // row's sqty wins, it is not summed). calcMapping_avg finishes the grouped table.
    chkTable.addField(new SqlTableField("curQty", Double.class));
    chkTable.addField(new SqlTableField("shipQty", Double.class));
    SqlTable myTable = chkTable.genEmptyTable();

    for (int rec = 1; rec <= chkTable.size(); rec++) {
      chkTable.setValue(rec, "curQty", chkTable.getDouble(rec, "qty"));
      chkTable.setValue(rec, "shipQty", chkTable.getDouble(rec, "sqty"));
      int myIndex = -1;
      for (int i = 1;i <= myTable.size(); i++) {
        if (BsRuleCheckerUtil.getKeyStr(myTable, i, getKeys(item)).equals(BsRuleCheckerUtil.getKeyStr(chkTable, rec, getKeys(item)))) {
          myIndex = i;
          break;
        }
      }

      if (myIndex == -1) {
        myIndex = myTable.addRow();
        SqlTableLib.copyRow(rec, chkTable, myIndex, myTable);
      } else {
        BsRuleCheckerUtil.calcMapping(item, myTable, myIndex, chkTable, rec);
        myTable.setValue(myIndex, "shipQty", chkTable.getDouble(rec, "sqty"));
      }
    }

    BsRuleCheckerUtil.calcMapping_avg(item, myTable);
    return myTable;
  }

  /**
   * Returns an empty string for null. Otherwise it doubles every backslash and every single quote,
   * so "a'b" becomes "a''b" and can sit inside the quoted SQL argument.
   */
  private static String quoteLiteral(String value) {
    if (value == null) {
      return "";
    }
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * dnt/art checks match by product and unit only; other checks also include the source document
   * id and type.
   */
  private String[] getKeys(BsRuleItem item) {
    if (fromOrigin(item)) {
      return new String[]{"proId", "unitId"};
    }
    return new String[]{"sourceId", "sourceType", "proId", "unitId"};
  }

  /**
   * True only when the check table is "dnt" or "art".
   */
  private boolean fromOrigin(BsRuleItem item) {
    return MacUtil.isIn(item.getChkTable(), new String[]{"dnt", "art"});
  }

  /**
   * d is the quantity decimal count for the module and is applied to both quantity columns. The
   * origin path shows the packing list code; the other path shows the source type, source code and
   * description.
   */
  private List<BrowseItem> getBrowseItems(String moduleName, BsRuleItem item, long beId) {
    int d = TradeUtil.getQtyDecimal(beId, moduleName);
    List<BrowseItem> bsItems = new ArrayList<>();
    if (fromOrigin(item)) {
      bsItems.add(new BrowseItem("tranCode", "cawText", "ce01_trdg.packingListCode", "char30"));
    } else {
      bsItems.add(new BrowseItem("tranType", "cawText", "ce01_trdg.sourceTypeFieldName", "char30"));
      bsItems.add(new BrowseItem("tranCode", "cawText", "ce01_trdg.sourceTranFieldName", "char30"));
    }
    bsItems.add(new BrowseItem("proCode", "cawText", "ce01_core.proCode", "char30"));

    if (!fromOrigin(item)) {
      bsItems.add(new BrowseItem("bDesc", "cawText", "ce01_core.bDesc", "char80"));
    }

    // The shipped-quantity label depends on the check table: dnt uses shipQty, art uses invQty,
    // and anything else uses sqty.
    String shipMess = item.getChkTable().equals("dnt") ? "ce01_trdg.shipQty" :
        item.getChkTable().equals("art") ? "ce01_trdg.invQty" : "ce01_trdg.sqty";
    bsItems.add(new BrowseItem("shipQty", "cawNum", shipMess, "n_number11_4", 120, false, d));
    bsItems.add(new BrowseItem("packQty", "cawNum", "ce01_trdg.packQty", "n_number11_4", 120, false, d));
    bsItems.add(new BrowseItem("unitCode", "cawText", "ce01_core.unit", "char80"));

    return bsItems;
  }
}
