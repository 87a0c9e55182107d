/*
 * Checks consignment delivery documents for over-delivery. overDelivery delegates to the inherited
 * overShip, while the methods below supply the stored procedure, the order-quantity prefix and the
 * line skip rule for the delivery cases.
 */
package com.zaldator.erp.consign.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ejb.checker.bsrule.OverShipChecker;

import java.util.List;

public class OverDeliveryChecker extends OverShipChecker {

  public BsRuleChkResult overDelivery(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList,
                                   SqlEntity entity, double tolerance) {
    return super.overShip(item, paramList, condList, entity, tolerance);
  }

  /**
   * The co case passes only beId and the record id; the dn, sr and si cases also pass the escaped
   * product list. If no case matches, sql stays empty.
   */
  public List<SqlTable> loadOverShip(BsRuleItem item, Long beId, Long recoredId, String proList) {
      String sql = "";
      if (fromSo(item)) {
        sql = "CALL l_consign_delivery_co (" + beId + ", " + recoredId + ")";
      } else if (fromDn(item)) {
        sql = "CALL l_consign_delivery_dn (" + beId + ", " + recoredId + ", '" + escapeSql(proList) + "')";
      } else if (fromSr(item)) {
        sql = "CALL l_consign_delivery_sr (" + beId + ", " + recoredId + ", '" + escapeSql(proList) + "')";
      } else if (fromSi(item)) {
        sql = "CALL l_consign_delivery_si (" + beId + ", " + recoredId + ", '" + escapeSql(proList) + "')";
      }
      return CawDs.getSqlResults(sql);
  }

  // doubles backslashes and single quotes so the value stays inside its SQL string literal
  private static String escapeSql(String value) {
    return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
  }

  @Override
  public String getOrderQtyPrefix(BsRuleItem item) {
    // dn, sr and si checks read order quantities under the "consignCo" prefix, and every other
    // item uses the parent's prefix.
    return fromDn(item) || fromSr(item) || fromSi(item)? "consignCo" : super.getOrderQtyPrefix(item);
  }

  public boolean isContinue(BsRuleItem item, SqlTable chkTable, int rec) {
    // Lines are skipped by default. A line is kept for co checks, when it is sourced from
    // consignCo, or for sr checks on lines sourced from dn.
    boolean isContinue = true;

    if (fromSo(item) || chkTable.getString(rec, "sourceType").equals("consignCo")) {
      isContinue = false;
    }
    if (fromSr(item) && chkTable.getString(rec, "sourceType").equals("dn")) {
      isContinue = false;
    }
    return isContinue;
  }

  public boolean fromSo(BsRuleItem item) {
    return "consigncot".equals(item.getChkTable());
  }

  /**
   * True only when the rule name is exactly "overDelivery(si)".
   */
  public boolean fromOriInv(BsRuleItem item) {
    return MacUtil.isIn(item.getName(), new String[]{"overDelivery(si)"});
  }
}
