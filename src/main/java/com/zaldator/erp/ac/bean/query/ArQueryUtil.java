/*
 * Query helpers under erp/ac/ar. getOsInvoice, getActualRemainDomBalance and getDuplicateCode send
 * GET requests that carry ids in the path and filters in headers. They parse the JSON body into a
 * list of SqlTable. getDepositBalance calls the ArLocal EJB instead. Shorter overloads supply
 * defaults and forward to the fullest signature. The deprecated overload turns recregId and
 * multiRecId into one tranType and tranId pair. Every REST helper returns null on a non-OK
 * response, and getDuplicateCode also returns null on an empty code or a No Content status.
 */
package com.zaldator.erp.ac.bean.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.ac.share.interfaces.local.ArLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import java.util.List;

import org.apache.http.HttpResponse;

public class ArQueryUtil {
    public static List<SqlTable> getOsInvoice(long beId, long userId,
                                              String AIType, long AIId, long recregId, long multiRecId,
                                              String sDate, String eDate, String sDDate, String eDDate, String sStaff, String eStaff,
                                              int loadCrNote, String invList, String conds, String sTranType,
                                              String moduleFrom) {

        // Forwards with loadGroupCo set to false.
        return getOsInvoice(beId, userId, AIType, AIId, recregId, multiRecId, sDate, eDate, sDDate, eDDate, sStaff, eStaff,
                loadCrNote, invList, conds, sTranType, moduleFrom, false);
    }

    public static List<SqlTable> getOsInvoice(long beId, long userId,
                                              String AIType, long AIId, long recregId, long multiRecId,
                                              String sDate, String eDate, String sDDate, String eDDate, String sStaff, String eStaff,
                                              int loadCrNote, String invList, String conds, String sTranType,
                                              String moduleFrom, boolean loadGroupCo) {
        StringBuffer path = new StringBuffer();
        // Example: beId 1, userId 2, AIId 3, recregId 4 and multiRecId 5 give
        // erp/ac/ar/getOsInvoice/1/2/3/4/5.
        path.append("erp/ac/ar")
                .append("/getOsInvoice/").append(beId).append("/").append(userId).append("/")
                .append(AIId).append("/").append(recregId).append("/").append(multiRecId);

        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);

        ws.addHeaderParam("sDate", sDate);
        ws.addHeaderParam("eDate", eDate);
        ws.addHeaderParam("sDDate", sDDate);
        ws.addHeaderParam("eDDate", eDDate);

        ws.addHeaderParam("sStaff", sStaff);
        ws.addHeaderParam("eStaff", eStaff);

        // loadCrNote is sent as an int header alongside the invoice list string.
        ws.addHeaderParam("loadCrNote", loadCrNote);
        ws.addHeaderParam("invList", invList);

        ws.addHeaderParam("AIType", AIType);
        ws.addHeaderParam("sTranType", sTranType);
        ws.addHeaderParam("moduleFrom", moduleFrom);
        ws.addHeaderParam("loadGroupCo", loadGroupCo);

        HttpResponse response = ws.sendRequest();

        // A non-OK response returns null rather than an empty list.
        if(WsFactory.isResponseOK(response)){
            String info = WsFactory.resolveResponse(response);

            return MacJSONUtil.jsonToList(info, SqlTable.class);
        }else{
            return null;
        }
    }

    public static List<SqlTable> getDepositBalance(long beId, long userId, long AIId, long recregId, long multiRecId, String tDate, String orderList) {
        // Forwards with loadGroupCo false through the deprecated overload, which then chooses the
        // transaction type.
        return getDepositBalance(beId, userId, AIId, recregId, multiRecId, tDate, orderList, false);
    }

    @Deprecated
    public static List<SqlTable> getDepositBalance(
            long beId, long userId, long AIId, long recregId, long multiRecId, String tDate, String orderList, boolean loadGroupCo) {

        // recReg is the default, and a positive multiRecId wins. Example: recregId 7 and
        // multiRecId 9 give multiRec with tranId 9. A multiRecId of 0 keeps recReg with tranId 7.
        String tranType = "recReg";
        long tranId = recregId;
        if (multiRecId > 0) {
            tranType = "multiRec";
            tranId = multiRecId;
        }

        // loadAll is fixed to false on this path.
        return getDepositBalance(beId, userId, AIId, tranType, tranId, tDate, orderList, loadGroupCo, false);
    }

    public static List<SqlTable> getDepositBalance(long beId, long userId, long AIId, String tranType, long tranId,
                                                   String tDate, String orderList, boolean loadGroupCo, boolean loadAll){
        // Direct EJB call, so the result is whatever ArLocal.getDepositBalance returns, with no
        // REST null handling.
        ArLocal arEJB = AcEJBLib.getArEJB();
        return arEJB.getDepositBalance(beId, userId, AIId, tranType, tranId, tDate, orderList, loadGroupCo, loadAll);
    }

    // region getActualRemainDomBalance
    public static List<SqlTable> getActualRemainDomBalance(long beId, long userId,
                                              String AIType, long AIId, long sourceId, long sTranId, long multiRecId, String sTranType,
                                              String tDate, String moduleFrom) {
        StringBuffer path = new StringBuffer();
        // Example: beId 1, userId 2, AIId 3, sourceId 4, sTranId 5, multiRecId 0 and sTranType x
        // give erp/ac/ar/getActualRemainDomBalance/1/2/3/4/5/0/x.
        path.append("erp/ac/ar")
                .append("/getActualRemainDomBalance/").append(beId).append("/").append(userId).append("/")
                .append(AIId).append("/").append(sourceId).append("/").append(sTranId).append("/").append(multiRecId)
                .append("/").append(sTranType);

        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);

        // Only tDate, AIType and moduleFrom are headers; the ids and sTranType are all in the
        // path.
        ws.addHeaderParam("tDate", tDate);
        ws.addHeaderParam("AIType", AIType);
        ws.addHeaderParam("moduleFrom", moduleFrom);

        HttpResponse response = ws.sendRequest();

        if(WsFactory.isResponseOK(response)){
            String info = WsFactory.resolveResponse(response);

            return MacJSONUtil.jsonToList(info, SqlTable.class);
        }else{
            return null;
        }
    }
    // endregion

    public static List<SqlTable> getDuplicateCode(long beId, long userId, long sTranId, String module, String code) {
        // An empty code returns null before any request is made, the same result the caller gets
        // from a failed or empty query.
        if (StringLib.isEmpty(code)) return null;
        StringBuffer path = new StringBuffer();
        // module and code are appended directly as the last two path segments.
        path.append("erp/ac/ar")
                .append("/getDuplicateCode/").append(beId).append("/").append(userId).append("/")
                .append(sTranId).append("/").append(module).append("/").append(code);

        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);
        HttpResponse response = ws.sendRequest();

        // An OK status whose line contains No Content also returns null, instead of parsing a
        // body.
        if(WsFactory.isResponseOK(response) && !response.getStatusLine().toString().contains("No Content")){
            String info = WsFactory.resolveResponse(response);

            return MacJSONUtil.jsonToList(info, SqlTable.class);
        }else{
            return null;
        }
    }

}
