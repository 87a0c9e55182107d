/*
 * Bank reconciliation helpers for one beId. One method reads reconciliation data over a REST GET
 * and returns null when the response is not OK. The two doReconcile overloads pack their inputs
 * into a JSON object and pass it to the local bank-rec EJB. They return true only when the first
 * result table's first row has status "success"; a missing EJB or a null result gives false.
 */
package com.zaldator.erp.ac.bean.query;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.ac.share.interfaces.local.BankRecLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import java.util.List;

import org.apache.http.HttpResponse;

public class BankRecUtil {

  /**
   * Calls GET on "erp/ac/bankrec/getLatestReconciledDate/{beId}", so beId 7 gives
   * ".../getLatestReconciledDate/7". The JSON body is decoded into a list of SqlTable, so callers
   * must null-check the result.
   */
  public static List<SqlTable> getLatestReconciledDate(long beId) {
    StringBuffer path = new StringBuffer();
    path.append("erp/ac/bankrec").append("/getLatestReconciledDate/").append(beId);
    RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);

    HttpResponse response = ws.sendRequest();
    if (WsFactory.isResponseOK(response)) {
      String info = WsFactory.resolveResponse(response);
      return MacJSONUtil.jsonToList(info, SqlTable.class);
    }
    return null;
  }

  @Deprecated
  public static boolean doReconcile(long beId, SqlTable reconcileList, List<Long> undoReconList) {
    JSONObject entityParam = new JSONObject();
    entityParam.put("reconcileList", MacJSONUtil.objectToJson(reconcileList));
    entityParam.put("undoReconList", MacJSONUtil.objectToJson(undoReconList));

    BankRecLocal ejb = AcEJBLib.getBankRecEJB();

    if (ejb != null) {
      List<SqlTable> result = ejb.doReconcile(beId, entityParam);
      if (result != null) {
        // Expects a non-empty result list, because get(0) on an empty list throws
        // IndexOutOfBoundsException.
        SqlTable status = result.get(0);
        if (status != null && status.size() > 0) {
          // Row index 1 is the first row, since SqlTable rows are counted from 1 as the loop in
          // PostUnpostUtil shows. Any other status value gives false.
          return "success".equals(status.getString(1, "status"));
        }
      }
    }
    return false;
  }

  /**
   * Follows the same flow as the deprecated overload, but sends two tables under the keys
   * reconcileTable and undoReconTable.
   */
  public static boolean doReconcile(long beId, SqlTable reconcileTable, SqlTable undoReconTable) {
    JSONObject entityParam = new JSONObject();
    entityParam.put("reconcileTable", MacJSONUtil.objectToJson(reconcileTable));
    entityParam.put("undoReconTable", MacJSONUtil.objectToJson(undoReconTable));

    BankRecLocal ejb = AcEJBLib.getBankRecEJB();

    if (ejb != null) {
      List<SqlTable> result = ejb.doReconcile(beId, entityParam);
      if (result != null) {
        SqlTable status = result.get(0);
        if (status != null && status.size() > 0) {
          return "success".equals(status.getString(1, "status"));
        }
      }
    }
    return false;
  }
}
