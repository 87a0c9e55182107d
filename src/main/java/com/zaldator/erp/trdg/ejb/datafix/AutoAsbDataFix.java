/*
 * For dnt and art lines linked to an asb (asbId > 0), copies the flowTypeId of their maindn or
 * maintar header into asbFlowTypeId. The result is ctn from row_count() after the second update,
 * or -1 on an exception.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class AutoAsbDataFix extends DataFixAdapter {
  @Override
  public int run() {
    int count = 0;
    try {
      StringBuilder sb = new StringBuilder();
      // The asbFlowTypeId <= 0 guard leaves lines that already have a flow type unchanged.
      sb.append(" update dnt a, maindn b set a.asbFlowTypeId = b.flowTypeId where a.asbId > 0 and a.asbFlowTypeId <= 0 and a.hId = b.id;");
      sb.append(" update art a, maintar b set a.asbFlowTypeId = b.flowTypeId where a.asbId > 0 and a.asbFlowTypeId <= 0 and a.hId = b.id;");
      sb.append(" select row_count() as ctn");
      SqlTable chkTable = CawDs.getSqlResult(sb.toString());
      if (chkTable != null && chkTable.size() > 0)
        count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
    } catch (Exception e) {
      CawLog.error(e);
      count = -1;
    }

    return count;
  }
}
