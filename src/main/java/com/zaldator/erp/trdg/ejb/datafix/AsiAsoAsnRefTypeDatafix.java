/*
 * Sets asnRefType to 'ven' on every mainasi row and to 'cus' on every mainaso row, with no filter,
 * so running it again gives the same data.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class AsiAsoAsnRefTypeDatafix extends DataFixAdapter {
  @Override
  public int run() {
    int count = 0;
    try {
      StringBuilder sb = new StringBuilder();
      sb.append(" update mainasi set asnRefType = 'ven'; ");
      sb.append(" update mainaso set asnRefType = 'cus'; ");
      // row_count() follows only the mainaso update, so ctn is that statement's count rather than
      // the total of both.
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
