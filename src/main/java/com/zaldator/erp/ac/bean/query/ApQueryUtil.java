/*
 * Query helpers under erp/ac/ap. getOsInvoice and getActualRemainDomBalance build GET requests
 * that carry ids as path segments and filters as headers. They parse the JSON body into a list of
 * SqlTable. getDepositBalance goes to the ApLocal EJB instead. Shorter overloads fill in defaults
 * and forward to the fullest form. The deprecated overload maps payRegId and multiPayId onto a
 * single tranType and tranId pair. The REST calls return null when the response is not OK.
 */
package com.zaldator.erp.ac.bean.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.ac.share.interfaces.local.ApLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import java.util.List;

import org.apache.http.HttpResponse;

public class ApQueryUtil {
    public static List<SqlTable> getOsInvoice(long beId, long userId,
                                              String AIType, long AIId, long payRegId, long multiPayId,
                                              String sDate, String eDate, String sDDate, String eDDate, String sStaff, String eStaff,
                                              int loadDbNote, String invList, String conds, String sTranType,
                                              String moduleFrom) {
        // Forwards with loadGroupCo set to false.
        return getOsInvoice(beId, userId, AIType, AIId, payRegId, multiPayId, sDate, eDate, sDDate, eDDate, sStaff, eStaff,
                loadDbNote, invList, conds, sTranType, moduleFrom, false);
    }

    public static List<SqlTable> getOsInvoice(long beId, long userId,
                                              String AIType, long AIId, long payRegId, long multiPayId,
                                              String sDate, String eDate, String sDDate, String eDDate, String sStaff, String eStaff,
                                              int loadDbNote, String invList, String conds, String sTranType,
                                              String moduleFrom, boolean loadGroupCo
    ) {
        StringBuffer path = new StringBuffer();
        // Example: beId 1, userId 2, AIId 3, payRegId 4 and multiPayId 0 give
        // erp/ac/ap/getOsInvoice/1/2/3/4/0. Every id is a path segment even when it is 0.
        path.append("erp/ac/ap")
                .append("/getOsInvoice/").append(beId).append("/").append(userId).append("/")
                .append(AIId).append("/").append(payRegId).append("/").append(multiPayId);

        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);

        // Date and staff ranges are sent as header strings, exactly as the caller passes them.
        ws.addHeaderParam("sDate", sDate);
        ws.addHeaderParam("eDate", eDate);
        ws.addHeaderParam("sDDate", sDDate);
        ws.addHeaderParam("eDDate", eDDate);

        ws.addHeaderParam("sStaff", sStaff);
        ws.addHeaderParam("eStaff", eStaff);

        ws.addHeaderParam("loadDbNote", loadDbNote);
        ws.addHeaderParam("invList", invList);

        ws.addHeaderParam("AIType", AIType);
        ws.addHeaderParam("sTranType", sTranType);
        ws.addHeaderParam("moduleFrom", moduleFrom);
        // loadGroupCo is the only flag that differs between the two getOsInvoice overloads.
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

    public static List<SqlTable> getDepositBalance(long beId, long userId, long AIId, long payRegId, long multiPayId, String tDate, String orderList) {
        // Forwards with loadGroupCo false through the deprecated overload, which then picks the
        // transaction type.
        return getDepositBalance(beId, userId, AIId, payRegId, multiPayId, tDate, orderList, false);
    }

    @Deprecated
    public static List<SqlTable> getDepositBalance(
            long beId, long userId, long AIId, long payRegId, long multiPayId, String tDate, String orderList, boolean loadGroupCo) {

        // payReg is the default, and a positive multiPayId takes precedence. Example: payRegId 7
        // and multiPayId 9 give multiPay with tranId 9. A multiPayId of 0 or less keeps payReg
        // with tranId 7.
        String tranType = "payReg";
        long tranId = payRegId;
        if (multiPayId > 0) {
            tranType = "multiPay";
            tranId = multiPayId;
        }

        // loadAll is always false on this path.
        return getDepositBalance(beId, userId, AIId, tranType, tranId, tDate, orderList, loadGroupCo, false);
    }

    public static List<SqlTable> getDepositBalance(long beId, long userId, long AIId, String tranType, long tranId,
                                                   String tDate, String orderList, boolean loadGroupCo, boolean loadAll) {

        // A direct EJB call with no HTTP round trip, so no null-on-failure handling applies here.
        ApLocal apEJB = AcEJBLib.getApEJB();
        return apEJB.getDepositBalance(beId, userId, AIId, tranType, tranId, tDate, orderList, loadGroupCo, loadAll);
    }

    // region GetActualRemainDomBalance
    public static List<SqlTable> getActualRemainDomBalance(long beId, long userId,
                                                           String AIType, long AIId, long payRegId, long sTranId, long multiPayId, String sTranType,
                                                           String tDate, String moduleFrom) {
        StringBuffer path = new StringBuffer();
        // sTranType is appended as the last path segment, after the five numeric ids.
        path.append("erp/ac/ap")
                .append("/getActualRemainDomBalance/").append(beId).append("/").append(userId).append("/")
                .append(AIId).append("/").append(payRegId).append("/").append(sTranId).append("/").append(multiPayId)
                .append("/").append(sTranType);

        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);

        // Only tDate, AIType and moduleFrom travel as headers; everything else is in the path.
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
}
