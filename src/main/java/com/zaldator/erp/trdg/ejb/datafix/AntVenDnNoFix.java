/*
 * Copies venDnNo from each mainan header onto its ant lines whose sourceType is pro, po or vqu. It
 * reports the changed-row count, or -1 after logging an exception.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class AntVenDnNoFix extends DataFixAdapter {
  @Override
  public int run() {
    int count = 0;
    try {
      StringBuilder sb = new StringBuilder();
      sb.append(" update ant a, mainan b set a.venDnNo = b.venDnNo where a.hId = b.id and a.sourceType in ('pro', 'po', 'vqu');");
      sb.append(" select row_count() as ctn");
      SqlTable chkTable = CawDs.getSqlResult(sb.toString());
      // ctn comes from row_count() in the same batch, right after the update, so it counts the
      // rows that update changed.
      if (chkTable != null && chkTable.size() > 0)
        count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
    } catch (Exception e) {
      CawLog.error(e);
      count = -1;
    }

    return count;
  }
}
