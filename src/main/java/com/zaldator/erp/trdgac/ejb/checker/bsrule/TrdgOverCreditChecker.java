/*
 * Extends the over-credit check for trade documents. Sales-editor transaction types use the cusId
 * field and AI type "cus", purchase-editor types use venId and "ven", and any other type falls
 * back to the parent class. Before the check runs, beforeChkData adds order, shipped and returned
 * amount columns to the check table. It fills them from a stored procedure built from the
 * document's header row and footer lines. getBrowseItems adds matching display columns at fixed
 * positions so the three amounts appear in the result view.
 */
package com.zaldator.erp.trdgac.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.ejb.checker.bsrule.OverCreditChecker;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.Date;
import java.util.List;

public class TrdgOverCreditChecker extends OverCreditChecker {

  @Override
  public boolean fromAR(String tranType) {
    // Sales types always count as the receivable side; purchase types get whatever the parent
    // decides.
    if(TradeUtil.isSalesEditor(tranType)) {
      return true;
    }
    return super.fromAR(tranType);
  }

  @Deprecated
  @Override
  public String getCusField(String tranType) {
    if(TradeUtil.isSalesEditor(tranType)) {
      return "cusId";
    }else if(TradeUtil.isPurchaseEditor(tranType)) {
      return "venId";
    }
    return super.getCusField(tranType);
  }

  @Override
  public String getAIType(String tranType, SqlTable main) {
    if(TradeUtil.isSalesEditor(tranType)) {
      return "cus";
    }else if(TradeUtil.isPurchaseEditor(tranType)){
      return "ven";
    }
    return super.getAIType(tranType,main);
  }

  @Override
  public Long getAIId(String tranType, SqlTable main) {
    if(TradeUtil.isSalesEditor(tranType)) {
      // The party id is read from row 1 of the main table, the document header.
      return main.getLong(1,"cusId");
    }else if(TradeUtil.isPurchaseEditor(tranType)){
      return main.getLong(1,"venId");
    }
    return super.getAIId(tranType, main);
  }

  @Override
  public void beforeChkData(SqlTable myTable, SqlEntity entity, int includepdc, String tranType, String AIType) {
    // The parent's preparation runs first. The three extra columns are added afterwards, and only
    // row 1 receives values below.
    super.beforeChkData(myTable, entity, includepdc, tranType, AIType);
    myTable.addField(new SqlTableField("orderAmt", Double.class));
    myTable.addField(new SqlTableField("shipAmt", Double.class));
    myTable.addField(new SqlTableField("retAmt", Double.class));

    SqlTable mainData = entity.getMainData();
    long beId = mainData.getLong(1, "beId");
    long tranId = mainData.getLong(1, "id");
    long AIId = getAIId(tranType, entity.getMainData());
    String tDate = DateLib.dateToString(
        (Date) mainData.getValue(1, "tDate"));
    long curId = mainData.getLong(1, "curId");

    // The module's "mainFooter" parameter names the entity table holding the document lines.
    Module module = CawGlobal.getModule(entity.getModuleType());
    SqlTable mainFooter = entity.getData(
        module.getParam().get("mainFooter"));
    String proInfo = "";
    // proInfo stays empty unless the footer has all six columns. When they are all present, those
    // columns are serialised to XML for the procedure.
    if(mainFooter.isFieldExist("sourceType") && mainFooter.isFieldExist("sourceId")
        && mainFooter.isFieldExist("proId") && mainFooter.isFieldExist("sourceLot")
        && mainFooter.isFieldExist("lot") && mainFooter.isFieldExist("amt")) {
      proInfo = MacXMLUtil.buildXmlString(mainFooter,
          new String[] {"sourceType","sourceId","proId", "sourceLot","amt","lot"});
    }

    // String arguments are escaped and quoted, and the customer side is passed as 1 or 0. For
    // example, beId 5, tranType so, tranId 12, AIId 7, includepdc 1, customer side and curId 2
    // give CALL l_overc_trdgac3 (5, 'so', 12, 7, '<tDate>', 1, 1,2, '<proInfo>').
    String sql = "CALL l_overc_trdgac3 (" + beId + ", '" + escapeSqlLiteral(tranType) + "', " + tranId + ", " + AIId + ", '" + tDate + "', "
        + includepdc + ", " +(fromCus(AIType)?1:0) + "," + curId + ", '" + escapeSqlLiteral(proInfo) + "')";
    SqlTable tranTable = CawDs.getSqlResult(sql);
    // If the procedure returns no rows, the three amount columns keep no value.
    if(tranTable != null && tranTable.size() > 0) {
      myTable.setValue(1, "orderAmt", tranTable.getValue(1, "orderAmt"));
      myTable.setValue(1, "shipAmt", tranTable.getValue(1, "shipAmt"));
      myTable.setValue(1, "retAmt", tranTable.getValue(1, "retAmt"));
    }


  }

  /**
   * Doubles each backslash and single quote so the value can sit inside a single-quoted SQL
   * literal. For example, it's becomes it''s and a\b becomes a\\b; null passes through unchanged.
   */
  private static String escapeSqlLiteral(String value) {
    if (value == null) {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  @Override
  public List<BrowseItem> getBrowseItems(BsRuleItem item, String AIType, int includepdc) {
    List<BrowseItem> bsItems = super.getBrowseItems(item, AIType, includepdc);
    // Inserts at indexes 2, 3 and 4, so the parent list must already hold at least two items and
    // accept insertion. The shipped-amount label depends on whether the AI type is the customer
    // side.
    bsItems.add(2, new BrowseItem("orderAmt","cawNum","ce01_trdg.orderAmt","n_number16_2"));
    bsItems.add(3, new BrowseItem("shipAmt","cawNum", fromCus(AIType) ? "ce01_trdg.dnAmt" : "ce01_trdg.anAmt","n_number16_2"));
    bsItems.add(4, new BrowseItem("retAmt","cawNum", "ce01_trdg.retAmt","n_number16_2"));
    return bsItems;
  }
}
