/*
 * While an MRP result is saved, queues SQL that marks as completed the prqdemandt rows of other
 * results in the same beId. Two kinds of row are marked: those matching one of this result's own
 * demand rows, and those whose pproId appears in the optional mrpProList request parameter.
 * toIdList reduces that parameter to numeric ids before it is placed into the SQL.
 */
package com.zaldator.erp.prq.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;

public class PrqResultChecker {

  @EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE,checkOrder=310, actionBreaker=true)
  public CheckMsg checkDemandTable(SeSaveParam param) {

    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    long beId = mainData.getLong(1, "beId");
    long tranId = mainData.getLong(1, "id");

    // This runs only when the parameter's entity id is 0 while the header already has an id. Rows
    // of other headers that match this header's rows on qty type, transaction, products and lot
    // are flagged completed.
    if (param.getEntityId() == 0 && tranId != 0) {
      StringBuilder sb = new StringBuilder();
      sb.append(" update prqdemandt a , prqdemandt b ");
      sb.append(" set a.completed = 1");
      sb.append("  where a.hId != " + tranId + " and a.beId = " + beId);
      sb.append("  and b.hId = " + tranId + " and a.beId = " + beId);
      sb.append(" and a.qtyTypeId = b.qtyTypeId");
      sb.append(" and a.tranType = b.tranType");
      sb.append(" and a.tranId = b.tranId");
      sb.append(" and a.pproId = b.pproId");
      sb.append(" and a.proId = b.proId");
      sb.append(" and a.lot = b.lot;");

      param.getSqlAfter().add(sb.toString());
    }

    if (param.getJsonParam().containsKey("mrpProList")) {
      String proIdList = ConvertLib.toString(param.getJsonParam().get("mrpProList"));
      if (!StringLib.isEmpty(proIdList)) {
        proIdList = toIdList(proIdList);
      }
      // This is checked again because toIdList returns an empty string when no token is numeric,
      // which would leave an empty IN list.
      if (!StringLib.isEmpty(proIdList)) {
        StringBuilder sb = new StringBuilder();
        sb.append(" update prqdemandt a ");
        sb.append(" set a.completed = 1");
        sb.append("  where a.hId != " + tranId + " and a.beId = " + beId);
        sb.append(" and a.pproId in (" +proIdList+ ")");
        param.getSqlAfter().add(sb.toString());
      }
    }
    return null;
  }

  private static String toIdList(String proIdList) {
    StringBuilder ids = new StringBuilder();
    // Splits on commas, trims each token, and drops empty or non-numeric tokens; e.g. " 12, x,,7 "
    // yields "12,7".
    for (String token : proIdList.split(",")) {
      String value = token.trim();
      if (value.isEmpty()) {
        continue;
      }
      long id;
      try {
        id = Long.parseLong(value);
      } catch (NumberFormatException e) {
        continue;
      }
      if (ids.length() > 0) {
        ids.append(",");
      }
      ids.append(id);
    }
    return ids.toString();
  }

}
