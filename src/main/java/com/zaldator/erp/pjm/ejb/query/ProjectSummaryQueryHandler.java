/*
 * For each project row, totals the prepayments received up to the dateAsAt argument in
 * transaction, domestic and reporting currency. It then sets each cash flow status to amount
 * received minus amount paid. init must run first to obtain the project EJB, and every row is
 * kept.
 */
package com.zaldator.erp.pjm.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.sho.share.SHOUtil;

import java.util.Arrays;
import java.util.Date;

public class ProjectSummaryQueryHandler extends QueryRowHandler {
  PjmBaseLocal ejb;

  public ProjectSummaryQueryHandler() {
  }

  protected void init() {
    this.ejb = PjmEJBLib.getProjectBaseEJB();
  }

  protected boolean pass(SqlTable row) {
    // The as-at date is read from the query arguments in yyyy-MM-dd form, and this is repeated for
    // each row.
    Date asAt = DateFormatLib.str2Date((String) this.getArgMap().get("dateAsAt"), "yyyy-MM-dd");
    // The project is identified by the row's id, with zero for the other two id arguments.
    SqlTable prePaymentData = this.ejb.getPrePayment(true, row.getLong(1, "id"), 0L, asAt, 0L, row.getLong(1, "curId"), row.getDouble(1, "rate"), false);
    if (SHOUtil.hasData(prePaymentData)) {
      row.setDouble(1, "amtRecd", Arrays.stream(prePaymentData.getDoubleArray("netAmt")).sum());
      row.setDouble(1, "domAmtRecd", row.getDouble(1, "amtRecd") * row.getDouble(1, "rate"));
      if (row.getLong(1, "curId") != row.getLong(1, "repCurId") && row.getDouble(1, "repRate") != 0.0D) {
        // Conversion happens only when the currencies differ and repRate is nonzero. Otherwise the
        // reporting amount equals the transaction amount.
        row.setDouble(1, "repAmtRecd", MathLib.round(row.getDouble(1, "amtRecd") * row.getDouble(1, "rate") / row.getDouble(1, "repRate"), 2));
      } else {
        row.setDouble(1, "repAmtRecd", row.getDouble(1, "amtRecd"));
      }
    } else {
      // With no prepayment data, all three received amounts are zero, so the status equals minus
      // the amount paid.
      row.setDouble(1, "amtRecd", 0.0D);
      row.setDouble(1, "domAmtRecd", 0.0D);
      row.setDouble(1, "repAmtRecd", 0.0D);
      // This branch also sets reportPreAmt to zero.
      row.setDouble(1, "reportPreAmt", 0.0D);
    }
    // For example, amtRecd 500 and amtPaid 300 give a cashflowStatus of 200. The paid fields are
    // read from the row as they stand.
    row.setDouble(1, "cashflowStatus", row.getDouble(1, "amtRecd") - row.getDouble(1, "amtPaid"));
    row.setDouble(1, "domCashflowStatus", row.getDouble(1, "domAmtRecd") - row.getDouble(1, "domAmtPaid"));
    row.setDouble(1, "repCashflowStatus", row.getDouble(1, "repAmtRecd") - row.getDouble(1, "repAmtPaid"));

    return true;
  }
}
