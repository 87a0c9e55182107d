/*
 * Splits asnRefId on mainqc rows into cusId or venId by asnRefType, zeroing the other; for example
 * type 'ven' with asnRefId 42 ends with cusId 0 and venId 42.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class AsiAsoRefDataFix extends DataFixAdapter {
  @Override
  public int run() {
    int count = 0;
    try {
      StringBuilder sb = new StringBuilder();
      sb.append(" update mainqc a ");
      sb.append(" set a.cusId = case when a.asnRefType = 'cus' then a.asnRefId else 0 end");
      sb.append("   , a.venId = case when a.asnRefType = 'ven' then a.asnRefId else 0 end");
      // Rows with any other asnRefType, including an empty one, are left untouched.
      sb.append(" where a.asnRefType in ('cus', 'ven')");
      sb.append(";");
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
