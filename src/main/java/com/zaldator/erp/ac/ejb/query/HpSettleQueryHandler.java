/*
 * Turns each query row's numeric settleStatus into localized text in settleStatusMess: 0 gives not
 * settled, -1 partly settled, and 1 fully settled.
 */
package com.zaldator.erp.ac.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;

public class HpSettleQueryHandler extends QueryRowHandler {

  @Override
  protected void init() {
  }

  @Override
  protected boolean pass(SqlTable rowData) {

    // Both columns must be in the result. Any other status value leaves settleStatusMess as it
    // was, and the row is always kept.
    if (rowData.isFieldExist("settleStatus") && rowData.isFieldExist("settleStatusMess")) {
      int settleStatus = rowData.getInteger(1, "settleStatus");
      if (settleStatus == 0) {
        rowData.setString(1, "settleStatusMess", CawGlobal.getMess("ce01_ac.notSettled"));
      } else if (settleStatus == -1) {
        rowData.setString(1, "settleStatusMess", CawGlobal.getMess("ce01_ac.parSettled"));
      } else if (settleStatus == 1) {
        rowData.setString(1, "settleStatusMess", CawGlobal.getMess("ce01_ac.fullSettled"));
      }
    }

    return true;
  }
}
