/*
 * After cost data is loaded, clears the source link (sourceType, sourceId and sourceLot) on
 * stock-in and stock-out rows of dn or siso transactions whose sourceType is consignCdn. varList,
 * codeList and stock_open are left untouched.
 */
package com.zaldator.erp.consign.ejb.eao.bean;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.UpdateProCost;

public class ConsignUpdateCost implements UpdateProCost {
  @Override
  public void afterLoadData(Long beId, SqlTable varList, SqlTable codeList, SqlTable stockIn,
                            SqlTable stockOut, SqlTable stock_open) {

    // stockIn
    for (int rec : stockIn) {
      // Iterating the table yields row indices; rows with any other source type or transaction
      // type keep their values.
      String tranType = stockIn.getValueStr(rec, "tranType");
      String sourceType = stockIn.getValueStr(rec, "sourceType");

      if ("consignCdn".equals(sourceType) &&
          MacUtil.isIn(tranType, "dn", "siso")) {
        stockIn.setValue(rec, "sourceType", "");
        stockIn.setValue(rec, "sourceId", 0);
        stockIn.setValue(rec, "sourceLot", "");
      }
    }


    // stockOut
    for (int rec : stockOut) {
      // stockOut follows the same rule as stockIn.
      String tranType = stockOut.getValueStr(rec, "tranType");
      String sourceType = stockOut.getValueStr(rec, "sourceType");

      if ("consignCdn".equals(sourceType) &&
          MacUtil.isIn(tranType, "dn", "siso")) {
        stockOut.setValue(rec, "sourceType", "");
        stockOut.setValue(rec, "sourceId", 0);
        stockOut.setValue(rec, "sourceLot", "");
      }
    }
  }

}
