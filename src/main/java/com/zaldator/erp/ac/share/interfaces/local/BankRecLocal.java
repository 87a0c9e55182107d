/*
 * Declares a lookup keyed by a bank account id and a reconcile call whose input arrives as a
 * fastjson JSONObject.
 */
package com.zaldator.erp.ac.share.interfaces.local;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface BankRecLocal {

    List<SqlTable> getLatestReconciledDate(long bankAccountId);

    List<SqlTable> doReconcile(long beId, JSONObject chequePayment);

}
