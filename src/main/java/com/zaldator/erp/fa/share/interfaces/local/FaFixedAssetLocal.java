/*
 * A local EJB contract that returns a fixed asset's vouchers between two dates, narrowed by a
 * follow-up condition.
 */
package com.zaldator.erp.fa.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

public interface FaFixedAssetLocal {

  SqlTable loadFaVoucher(long faId, String voucherDateFrom, String voucherDateTo,
      String followupCond);
}
