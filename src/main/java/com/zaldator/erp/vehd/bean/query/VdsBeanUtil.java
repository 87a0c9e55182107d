/*
 * Fetches vehicle-delivery data for the view beans, either from a local EJB or through REST GET
 * calls. Each REST helper builds a path of the form erp/vehd/vds/{action}/{beId}/{uId}, passes its
 * other arguments as header parameters, and parses the JSON body into SqlTable values. Every
 * helper returns null when the EJB is missing or the response is not OK, so callers must check for
 * null.
 */
package com.zaldator.erp.vehd.bean.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.vehd.share.interfaces.local.VdsLocal;
import com.zaldator.erp.vehd.share.lib.VdsEJBLib;
import com.zaldator.erp.vehd.share.util.VehdUtil;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import java.util.List;

import org.apache.http.HttpResponse;

public class VdsBeanUtil {

  /**
   * Delegates to the local VdsLocal bean with every argument passed through unchanged, and returns
   * null when VdsEJBLib supplies no bean.
   */
  public static List<SqlTable> getVdsFooter(long beId, long uId, String lookupType,
      SqlTable proInfo, String tranType, long vdsId, int loadAll) {
    VdsLocal vdsEJB = VdsEJBLib.getVdsEJB();
    if (vdsEJB != null) {
      return vdsEJB.getVdsFooter(beId, uId, lookupType, proInfo, tranType, vdsId, loadAll);
    }
    return null;
  }

  /**
   * Sends a GET to the loadmain path; for example, beId 5 and uId 9 give
   * erp/vehd/vds/loadmain/5/9, with tranInfo and vdsId as headers. The body is read as a JSON list
   * of rows.
   */
  public static List<SqlTable> getSalesMain(long beId, long uId, String tranInfo, long vdsId) {
    StringBuffer path = new StringBuffer();
    path.append("erp/vehd/vds").append("/loadmain/").append(beId).append("/").append(uId);
    RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);
    ws.addHeaderParam("tranInfo", tranInfo);
    ws.addHeaderParam("vdsId", vdsId);
    HttpResponse response = ws.sendRequest();
    if (WsFactory.isResponseOK(response)) {
      String info = WsFactory.resolveResponse(response);
      return MacJSONUtil.jsonToList(info, SqlTable.class);
    }
    return null;
  }

  public static boolean isVdsTrade(String sourceType) {
    return VehdUtil.isVdsTrade(sourceType);
  }

  /**
   * Follows the same request pattern on the assignsubroute path with a routeId header, but parses
   * the body as a single SqlTable rather than a list.
   */
  public static SqlTable getAssignSubRoute(long beId, long uId, String tranInfo, long routeId) {
    StringBuffer path = new StringBuffer();
    path.append("erp/vehd/vds").append("/assignsubroute/").append(beId).append("/").append(uId);
    RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);

    ws.addHeaderParam("tranInfo", tranInfo);
    ws.addHeaderParam("routeId", routeId);

    HttpResponse response = ws.sendRequest();
    if (WsFactory.isResponseOK(response)) {
      String info = WsFactory.resolveResponse(response);
      return MacJSONUtil.jsonToObject(info, SqlTable.class);
    }
    return null;
  }

  /**
   * Returns the delivered footer rows of one transaction, chosen by tranType and tranId, where
   * ftName names the footer table; TrdgTranListener relies on this call to mark delivered rows.
   */
  public static SqlTable getDeliveryFooter(long beId, long uId, String tranType, long tranId,
      String ftName) {
    StringBuffer path = new StringBuffer();
    path.append("erp/vehd/vds").append("/deliveryfooter/").append(beId).append("/").append(uId);
    RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);

    ws.addHeaderParam("ftName", ftName);
    ws.addHeaderParam("tranType", tranType);
    ws.addHeaderParam("tranId", tranId);

    HttpResponse response = ws.sendRequest();
    if (WsFactory.isResponseOK(response)) {
      String info = WsFactory.resolveResponse(response);
      return MacJSONUtil.jsonToObject(info, SqlTable.class);
    }
    return null;

  }

}
