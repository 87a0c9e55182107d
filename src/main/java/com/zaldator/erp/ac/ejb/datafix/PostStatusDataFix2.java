/*
 * Runs two join updates in one call. They copy postStatus from maint to t and from actempvoucher
 * to actempvoucheracc for every line whose hId matches a header id, with no filter on current
 * values.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

/**
 * Copies the header postStatus to the voucher lines and temp voucher lines.
 */
public class PostStatusDataFix2 extends DataFixAdapter {

  @Override
  public int run() {
    StringBuilder sb = new StringBuilder();

    sb.append(" update t, maint a");
    sb.append(" set t.postStatus = a.postStatus");
    sb.append(" where t.hId= a.id");
    sb.append(" ;");
    sb.append(" update actempvoucheracc t, actempvoucher a");
    sb.append(" set t.postStatus = a.postStatus");
    sb.append(" where t.hId= a.id");

    // The count stays 0 when runUpdate throws, because the exception is only logged.
    int count = 0;
    try {
      count = CawDs.runUpdate(sb.toString());
    } catch (Exception e) {
      CawLog.logException(e);
    }

    return count;
  }
}
