/*
 * Local interface for loading work-done transactions and their vouchers for a business entity
 * within a date range. It also resolves the voucher id for one transaction and batch date.
 */
package com.zaldator.erp.pjmac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.pjm.share.PjmStaticVar;

import java.util.Date;
import java.util.List;

public interface WorkDoneAcLocal {

  /**
   * This overload selects transactions by explicit ids, while the next selects them by search
   * conditions.
   */
  SqlTable loadTran(long beId, PjmStaticVar.WorkDone workDone, long[] tranIds, Date dateFrom,
      Date dateTo);

  SqlTable loadTran(long beId, PjmStaticVar.WorkDone workDone, List<FormatCond> conds, Date dateFrom,
      Date dateTo);

  List<SqlTable> loadVoucher(long beId, PjmStaticVar.WorkDone workDone, List<FormatCond> conds, Date dateFrom,
      Date dateTo);

  long getVoucherId(long beId, PjmStaticVar.WorkDone workDone, long tranId, Date batchDate);

}
