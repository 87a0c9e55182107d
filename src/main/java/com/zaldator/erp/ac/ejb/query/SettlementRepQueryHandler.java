/*
 * Marks deposit rows. When isDeposit is 1, slmCode and slmDesc are replaced with localized deposit
 * texts, and all other rows pass through unchanged.
 */
package com.zaldator.erp.ac.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;

public class SettlementRepQueryHandler extends QueryRowHandler {

  @Override
  protected void init() {

  }

  @Override
  protected boolean pass(SqlTable rowData) {
    // Rows without the isDeposit column are left as they are.
    if(rowData.isFieldExist("isDeposit")) {
      if(rowData.getInteger(1, "isDeposit") == 1)
      {
        rowData.setString(1,"slmCode",CawGlobal.getMess("ce01_ac.settleTypeDeposit"));
        rowData.setString(1,"slmDesc",CawGlobal.getMess("ce01_ac.depostAppliedSlm"));
      }
    }
    return true;
  }
}
