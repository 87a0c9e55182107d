/*
 * Sets sysUse to 1 on every accdfrule row whose id is not 0 and returns runUpdate's count.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class STDVoucherDataFix extends DataFixAdapter {
  @Override
  public int run() {
    int count = 0;
    try {
      StringBuilder sb = new StringBuilder();
      sb.append(" update accdfrule");
      sb.append(" set sysUse = 1");
      sb.append(" where id != 0");
      count = CawDs.runUpdate(sb.toString());
    } catch (Exception e) {
      // Failures are logged by message only and leave the count at 0.
      CawLog.error(e.getMessage());
    }

    return count;
  }
}
