/*
 * Declares two lookups with identical parameter lists that return fastjson JSONObject results for
 * a request id, a numeric id, a currency code, a string date range, a view code and an openDate
 * flag.
 */
package com.zaldator.erp.ac.share.interfaces.local;

import com.alibaba.fastjson.JSONObject;

public interface AcMerpPhoneLocal {

    JSONObject getAROutInv(String requestId, long beId, String currCode,
                           String fromDate, String toDate, String viewCode, boolean openDate);

    JSONObject getAPOutInv(String requestId, long beId, String currCode,
                           String fromDate, String toDate, String viewCode, boolean openDate);
}
