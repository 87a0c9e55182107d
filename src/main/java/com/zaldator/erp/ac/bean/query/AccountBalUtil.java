/*
 * Account balance helpers. Most methods build a path under erp/ac/accbal with beId (and sometimes
 * accPeriodId) as path segments. They send the other inputs as header parameters on a GET request
 * and parse the JSON body into SqlTable objects. loadAccBal instead calls the AccountBalLocal EJB
 * directly. The REST helpers return null whenever WsFactory.isResponseOK rejects the response, so
 * callers must treat null as failure rather than as an empty result.
 */
package com.zaldator.erp.ac.bean.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.ac.share.interfaces.local.AccountBalLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import java.util.List;

import org.apache.http.HttpResponse;

public class AccountBalUtil {

    public static List<SqlTable> updateAccBal(long beId, long accPeriodId,
                                              int accPeriod, int finYear, int period,
                                              String startDate, String endDate) {
        // Example: beId 5 and accPeriodId 12 give the path erp/ac/accbal/updateAccBal/5/12.
        StringBuffer path = new StringBuffer();
        path.append("erp/ac/accbal")
                .append("/updateAccBal/")
                .append(beId).append("/").append(accPeriodId);

        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);

        // Period details travel as headers, not path segments, so the server side reads them from
        // the request headers. The dates are passed as strings, unchanged.
        ws.addHeaderParam("accPeriod", accPeriod);
        ws.addHeaderParam("finYear", finYear);
        ws.addHeaderParam("period", period);
        ws.addHeaderParam("startDate", startDate);
        ws.addHeaderParam("endDate", endDate);

        HttpResponse response = ws.sendRequest();

        // A non-OK response yields null rather than an empty list.
        if(WsFactory.isResponseOK(response)){
            String info = WsFactory.resolveResponse(response);
            return MacJSONUtil.jsonToList(info, SqlTable.class);
        }else{
            return null;
        }
    }

    /**
     * Same request shape as updateAccBal; only the reverseAccBal path segment differs.
     */
    public static List<SqlTable> reverseAccBal(long beId, long accPeriodId,
                                               int accPeriod, int finYear, int period,
                                               String startDate, String endDate) {
        StringBuffer path = new StringBuffer();
        path.append("erp/ac/accbal")
                .append("/reverseAccBal/")
                .append(beId).append("/").append(accPeriodId);

        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);

        ws.addHeaderParam("accPeriod", accPeriod);
        ws.addHeaderParam("finYear", finYear);
        ws.addHeaderParam("period", period);
        ws.addHeaderParam("startDate", startDate);
        ws.addHeaderParam("endDate", endDate);

        HttpResponse response = ws.sendRequest();

        if(WsFactory.isResponseOK(response)){
            String info = WsFactory.resolveResponse(response);
            return MacJSONUtil.jsonToList(info, SqlTable.class);
        }else{
            return null;
        }
    }

    /**
     * Forwards with needChkCurExpired set to false.
     */
    public static List<SqlTable> loadAccBal(long beId, long accId, long sTranId, String moduleName, String tDate) {
        return loadAccBal(beId, accId, sTranId, moduleName, tDate, false);
    }

    public static List<SqlTable> loadAccBal(long beId, long accId, long sTranId, String moduleName, String tDate, boolean needChkCurExpired) {
        // Unlike the REST helpers, this goes through the local EJB. Its result and its failure
        // behaviour are whatever AccountBalLocal.loadAccBal returns or throws.
        AccountBalLocal accountBalEJB = AcEJBLib.getAccountBalEJB();
        return accountBalEJB.loadAccBal(beId, accId, sTranId, moduleName, tDate, needChkCurExpired);
    }

    //region Close Acc Bal
    public static List<SqlTable> loadPrdStatus(long beId, String dateList) {
        StringBuffer path = new StringBuffer();
        path.append("erp/ac/accbal")
                .append("/loadPrdStatus/").append(beId);

        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);

        // dateList is sent as a single header string. Its format is whatever caller and server
        // agree on, with no parsing here.
        ws.addHeaderParam("dateList", dateList);

        HttpResponse response = ws.sendRequest();

        if (WsFactory.isResponseOK(response)) {
            String info = WsFactory.resolveResponse(response);
            return MacJSONUtil.jsonToList(info, SqlTable.class);
        } else {
            return null;
        }
    }

    /**
     * Takes no headers, and parses the body with jsonToObject into a single SqlTable rather than a
     * list.
     */
    public static SqlTable isRunningCloseAccBal(long beId) {
        StringBuffer path = new StringBuffer();
        path.append("erp/ac/accbal")
                .append("/isRunningCloseAccBal/").append(beId);

        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);

        HttpResponse response = ws.sendRequest();

        if (WsFactory.isResponseOK(response)) {
            String info = WsFactory.resolveResponse(response);
            return MacJSONUtil.jsonToObject(info, SqlTable.class);
        } else {
            return null;
        }
    }

    /**
     * All four auto-close settings, including the action code, go as headers on a GET to a path
     * that carries only beId.
     */
    public static SqlTable setAutoCloseAccBal(long beId, int action, int autoCloseDays, String autoCloseTime, String alertUserList) {
        StringBuffer path = new StringBuffer();
        path.append("erp/ac/accbal")
                .append("/setAutoCloseAccBal/").append(beId);

        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);

        ws.addHeaderParam("action", action);
        ws.addHeaderParam("autoCloseDays", autoCloseDays);
        ws.addHeaderParam("autoCloseTime", autoCloseTime);
        ws.addHeaderParam("alertUserList", alertUserList);

        HttpResponse response = ws.sendRequest();

        if (WsFactory.isResponseOK(response)) {
            String info = WsFactory.resolveResponse(response);
            return MacJSONUtil.jsonToObject(info, SqlTable.class);
        } else {
            return null;
        }
    }
    //endregion
}
