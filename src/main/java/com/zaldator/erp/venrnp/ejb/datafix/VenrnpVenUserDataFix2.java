/*
 * Data fix run before the structure fix that deletes uservenrnpright rows whose venrnpVendor is 0.
 * It returns the number of deleted rows, or -1 on error.
 */
package com.zaldator.erp.venrnp.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class VenrnpVenUserDataFix2 extends DataFixAdapter {

  @Override
  public DataFix.RangeType getRange() {
    return DataFix.RangeType.Before_Db_StruFix;
  }

  @Override
  public int run() {
    int count = 0;
    try {
      // This pairs with VenrnpVenUserDataFix, which sets unmatched vendor links to 0.
      String delSql = " delete from uservenrnpright where venrnpVendor = 0;";
      count = CawDs.runUpdate(delSql);
    } catch (Exception e) {
      CawLog.error(e);
      count = -1;
    }
    return count;
  }

}
