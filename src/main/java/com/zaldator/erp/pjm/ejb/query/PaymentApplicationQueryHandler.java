/*
 * For each payment application row, fetches prepayments from the project EJB, sums them and
 * derives net amounts in transaction, domestic and reporting currency. Rows that have an isMain
 * field take one branch, keyed by the row's id with zero in the second id slot. Other rows pass
 * voId and pjpayId instead. init must run before pass, because pass uses the EJB reference that
 * init sets. Every row is kept.
 */
package com.zaldator.erp.pjm.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.sho.share.SHOUtil;

import java.util.Arrays;
import java.util.Date;

public class PaymentApplicationQueryHandler extends QueryRowHandler {
  /**
   * Null until init runs.
   */
  PjmBaseLocal ejb;

  public PaymentApplicationQueryHandler() {
  }

  protected void init() {
    this.ejb = PjmEJBLib.getProjectBaseEJB();
  }

  protected boolean pass(SqlTable row) {
    if (row.isFieldExist("isMain")) {
      SqlTable prePaymentData = this.ejb.getPrePayment(true, row.getLong(1, "pjId"), 0L,
          (Date) row.getObject(1, "tDate"), row.getLong(1, "id"), row.getLong(1, "curId"), row.getDouble(1, "rate"),
          false);
      if (SHOUtil.hasData(prePaymentData)) {
        // preAmt is the sum of the netAmt column over all the prepayment rows returned.
        row.setDouble(1, "preAmt", Arrays.stream(prePaymentData.getDoubleArray("netAmt")).sum());
        // In this branch the domestic prepayment comes from multiplying by rate, whereas the other
        // branch sums the domNetAmt column.
        row.setDouble(1, "domPreAmt", row.getDouble(1, "preAmt") * row.getDouble(1, "rate"));
        // The amount is converted only when the currencies differ and repRate is nonzero, which
        // also avoids dividing by zero. For example, preAmt 100, rate 7.8 and repRate 7.75 give
        // 780 / 7.75, which rounds to 100.65.
        if (row.getLong(1, "curId") != row.getLong(1, "repCurId") && row.getDouble(1, "repRate") != 0.0D) {
          row.setDouble(1, "reportPreAmt", MathLib
              .round(row.getDouble(1, "preAmt") * row.getDouble(1, "rate") / row.getDouble(1, "repRate"),
                  2));
        } else {
          row.setDouble(1, "reportPreAmt", row.getDouble(1, "preAmt"));
        }
      }
      // If no prepayment data came back, preAmt and domPreAmt keep whatever values the row already
      // held.
      row.setDouble(1, "netAmt", row.getDouble(1, "ttlFinalAmt") - row.getDouble(1, "preAmt"));
      row.setDouble(1, "domNetAmt", row.getDouble(1, "ttlDomFinalAmt") - row.getDouble(1, "domPreAmt"));
      if (row.getLong(1, "curId") != row.getLong(1, "repCurId") && row.getDouble(1, "repRate") != 0.0D) {
        // The reporting net is the domestic net divided by repRate, rounded to 2 places.
        row.setDouble(1, "reportNetAmt", MathLib
            .round(row.getDouble(1, "domNetAmt") / row.getDouble(1, "repRate"),
                2));
      } else {
        row.setDouble(1, "reportNetAmt", row.getDouble(1, "ttlFinalAmt") - row.getDouble(1, "preAmt"));
      }
    } else {
      SqlTable prePaymentData = this.ejb.getPrePayment(false, row.getLong(1, "pjId"),
          row.getLong(1, "voId"), (Date) row.getObject(1, "tDate"), row.getLong(1, "pjpayId"), row.getLong(1, "curId"),
          row.getDouble(1, "rate"), false);
      if (SHOUtil.hasData(prePaymentData)) {
        row.setDouble(1, "preAmt", Arrays.stream(prePaymentData.getDoubleArray("netAmt")).sum());
        // Here the domestic prepayment is the sum of its own column, not preAmt times rate.
        row.setDouble(1, "domPreAmt", Arrays.stream(prePaymentData.getDoubleArray("domNetAmt")).sum());
        if (row.getLong(1, "curId") != row.getLong(1, "repCurId") && row.getDouble(1, "repRate") != 0.0D) {
          row.setDouble(1, "repPreAmt",
              MathLib.round(row.getDouble(1, "domPreAmt") / row.getDouble(1, "repRate"), 2));
        } else {
          row.setDouble(1, "repPreAmt", row.getDouble(1, "preAmt"));
        }
      } else {
        // With no prepayments, the transaction and reporting amounts are zeroed, but domPreAmt is
        // left as it was.
        row.setDouble(1, "preAmt", 0.0D);
        row.setDouble(1, "repPreAmt", 0.0D);
      }

      row.setDouble(1, "netAmt", row.getDouble(1, "finalAmt") - row.getDouble(1, "preAmt"));
      if (row.getLong(1, "curId") != row.getLong(1, "repCurId") && row.getDouble(1, "repRate") != 0.0D) {
        // The final domestic amount is converted and rounded first, and then the reporting
        // prepayment is subtracted. For example, domFinalAmt 1550 and repRate 7.75 give 200.00,
        // and with repPreAmt 50 the result is 150.
        row.setDouble(1, "repNetAmt", MathLib.round(row.getDouble(1, "domFinalAmt") / row.getDouble(1, "repRate"), 2) - row.getDouble(1, "repPreAmt"));
      } else {
        row.setDouble(1, "repNetAmt", row.getDouble(1, "finalAmt") - row.getDouble(1, "preAmt"));
      }
      // typeMess is filled only when both columns exist. A type of "vo" gets the vo message, and
      // any other value gets the pjmf message.
      if (row.isFieldExist("type") && row.isFieldExist("typeMess")){
        if (row.getString(1, "type").equals("vo")){
          row.setString(1, "typeMess", CawGlobal.getMess("ce01_pjm.vo"));
        } else {
          row.setString(1, "typeMess", CawGlobal.getMess("ce01_pjm.pjmf"));
        }
      }
    }

    return true;
  }
}
