/*
 * Fills in domAmt on asit and asot lines still at 0 as amt times the header rate, rounded to 2
 * places; for example amt 12.345 at rate 7.8 gives 96.291, stored as 96.29.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class AsiAsoDomamtDataFix extends DataFixAdapter {
  @Override
  public int run() {
    int count = 0;
    try {
      StringBuilder sb = new StringBuilder();
      sb.append(" update asit a, mainasi b ");
      sb.append(" set a.domAmt = round(a.amt * b.rate, 2) ");
      // Only lines with domAmt = 0 change, so amounts already set are kept, and a line whose
      // product rounds to 0 stays eligible on a later run.
      sb.append(" where a.hId = b.id and a.domAmt = 0; ");

      sb.append(" update asot a, mainaso b ");
      sb.append(" set a.domAmt = round(a.amt * b.rate, 2) ");
      sb.append(" where a.hId = b.id and a.domAmt = 0; ");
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
