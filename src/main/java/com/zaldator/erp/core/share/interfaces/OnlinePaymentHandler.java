/*
 * One abstract boolean check over an order id, a reason and a double refund amount.
 */
package com.zaldator.erp.core.share.interfaces;

public interface OnlinePaymentHandler {

	boolean validRefund(long orderId, String reason, double refundAmt);
}
