/*
 * Runs save-time checks for the MRP entity: the demand table must not be empty unless the header's
 * considerReorder flag is set, and the supply check never produces a message.
 */
package com.zaldator.erp.prq.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;

public class MRPChecker {

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker=true)
  public CheckMsg checkDemandEmptyTable(SeSaveParam param) {

    // When reordering is considered the demand lines may be left empty, so no message is produced.
    if (!param.getSqlEntity().getMainData().getBoolean(1, "considerReorder")) {
      return MacCheckerUtil.checkEmptyTable(param.getSqlEntity().getData("prqmrpdemandqty"),
          "prqmrpdemandqty");
    } else {
      return null;
    }
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker=true)
  public CheckMsg checkSupplyEmptyTable(SeSaveParam param) {
    return null;
  }

}
