/*
 * Static helpers that fetch trading data through two kinds of backend, with no shared state
 * between calls. Some hand their arguments to a local EJB obtained from TrdgEJBLib or
 * TradeBeanUtil, returning null when that EJB cannot be obtained. Others build a REST path from
 * the arguments, put the remaining values in request headers, and either delegate to ErpQueryUtil
 * or send the request themselves. The ones that send the request themselves parse an OK response
 * body as a JSON list of SqlTable and return null otherwise. The getLast*RefCode overloads all
 * funnel into one method per side, which serializes selected table rows to JSON before calling the
 * RefCode EJB.
 */
package com.zaldator.erp.trdg.bean.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.entity.ProInfo;
import com.zaldator.erp.trdg.share.interfaces.local.CommonLocal;
import com.zaldator.erp.trdg.share.interfaces.local.PapdLocal;
import com.zaldator.erp.trdg.share.interfaces.local.PurchaseLocal;
import com.zaldator.erp.trdg.share.interfaces.local.QcLocal;
import com.zaldator.erp.trdg.share.interfaces.local.RefCodeLocal;
import com.zaldator.erp.trdg.share.interfaces.local.SalesLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class TradeQueryUtil {

    /**
     * Passes every argument unchanged to the sales EJB. A null result covers both an unavailable
     * EJB and any null the EJB itself returns.
     */
    public static List<SqlTable> getSalesFooter(long beId, long uId, String lookupType, SqlTable proInfo,
                                                long cusId, long curId, String tDate, long tranId, String tranType, int loadAll, int loadGpCoData) {
        SalesLocal salesEJB = TrdgEJBLib.getSalesEJB();
        if (salesEJB != null) {
            return salesEJB.getSalesFooter(beId, uId, lookupType, proInfo, cusId, curId, tDate, tranId, tranType, loadAll, loadGpCoData);
        }
        return null;
    }

    /**
     * Mirrors getSalesFooter with venId in place of cusId and the purchase EJB as the target.
     */
    public static List<SqlTable> getPurchaseFooter(long beId, long uId, String lookupType, SqlTable proInfo,
                                                   long venId, long curId, String tDate, long tranId, String tranType, int loadAll, int loadGpCoData) {
        PurchaseLocal purchaseEJB = TrdgEJBLib.getPurchaseEJB();
        if (purchaseEJB != null) {
            return purchaseEJB.getPurchaseFooter(beId, uId, lookupType, proInfo, venId, curId, tDate, tranId, tranType, loadAll, loadGpCoData);
        }
        return null;
    }

    /**
     * Unlike the sales and purchase versions, this takes refType and refId instead of a partner
     * and currency, and has no loadGpCoData argument.
     */
    public static List<SqlTable> getQcFooter(long beId, long uId, String lookupType, SqlTable proInfo,
                                             String tDate, String refType, long refId, long tranId, String tranType, int loadAll) {
        QcLocal qcEJB = TrdgEJBLib.getQcEJB();
        if (qcEJB != null) {
            return qcEJB.getQcFooter(beId, uId, lookupType, proInfo, tDate, refType, refId, tranId, tranType, loadAll);
        }
        return null;
    }

    /**
     * Takes the common EJB from TradeBeanUtil rather than TrdgEJBLib; null when that EJB is
     * unavailable.
     */
    public static SqlTable chkload(Long beId, Long tranId, String tranType) {
        CommonLocal commonEJB = TradeBeanUtil.getTradingCommonEJB();
        if (commonEJB == null) return null;
        return commonEJB.chkload(beId, tranId, tranType);
    }

    public static SqlTable check_sales_status(long beId) {
        CommonLocal commonEJB = TradeBeanUtil.getTradingCommonEJB();
        if (commonEJB == null) return null;
        return commonEJB.check_sales_status(beId);
    }

    public static SqlTable check_purchase_status(long beId) {
        CommonLocal commonEJB = TradeBeanUtil.getTradingCommonEJB();
        if (commonEJB == null) return null;
        return commonEJB.check_purchase_status(beId);
    }

    /**
     * Supplies -1 as the row index; how -1 is treated is decided by MacPriceUtil.buildFooterTable,
     * which receives it inside the row list.
     */
    public static SqlTable getLastSalesRefCode(long beId, long refId, Date tDate, SqlTable table, String... condField) {
        return getLastSalesRefCode(beId, refId, tDate, table, -1, condField);
    }

    /**
     * Wraps the single row index in a list and uses an empty refType, so rec 3 becomes rowList [3]
     * with refType "".
     */
    public static SqlTable getLastSalesRefCode(long beId, long refId, Date tDate, SqlTable table, int rec, String... condField) {
        List<Integer> rowList = new ArrayList<>();
        rowList.add(rec);
        return getLastSalesRefCode(beId, refId, tDate, "", table, rowList, condField);
    }

    /**
     * A null jsonParam is passed on to the EJB as-is.
     */
    public static SqlTable getLastSalesRefCode(long beId, long refId, Date tDate, String refType, SqlTable table, List<Integer> rowList, String... condField) {
        return getLastSalesRefCode(null, beId, refId, tDate, refType, table, rowList, condField);
    }

    /**
     * Builds a footer table from the listed rows and condition fields, converts it to ProInfo
     * objects, and serializes them into one JSON string. It then sends that string to the RefCode
     * EJB along with the date formatted by DateLib. The EJB reference is used without a null
     * check, so a null EJB throws NullPointerException here instead of returning null.
     */
    public static SqlTable getLastSalesRefCode(String jsonParam, long beId, long refId, Date tDate, String refType, SqlTable table, List<Integer> rowList, String... condField) {
        RefCodeLocal refCodeLocal = TrdgEJBLib.getRefCodeEJB();
        String proInfo = MacJSONUtil.objectToJson(SqlTableLib.toObjectList(MacPriceUtil.buildFooterTable(true, table, rowList, condField), ProInfo.class));
        return refCodeLocal.getLastSalesRefCode(beId, refId, DateLib.dateToString(tDate), refType, proInfo, jsonParam);
    }

    /**
     * Same overload chain as the sales version, ending at the purchase method of the RefCode EJB.
     */
    public static SqlTable getLastPurchaseRefCode(long beId, long refId, Date tDate, SqlTable table, String... condField) {
        return getLastPurchaseRefCode(beId, refId, tDate, table, -1, condField);
    }

    public static SqlTable getLastPurchaseRefCode(long beId, long refId, Date tDate, SqlTable table, int rec, String... condField) {
        List<Integer> rowList = new ArrayList<>();
        rowList.add(rec);
        return getLastPurchaseRefCode(beId, refId, tDate, "", table, rowList, condField);
    }

    public static SqlTable getLastPurchaseRefCode(long beId, long refId, Date tDate, String refType, SqlTable table, List<Integer> rowList, String... condField) {
        return getLastPurchaseRefCode(null, beId, refId, tDate, refType, table, rowList, condField);
    }

    /**
     * Identical row-to-ProInfo JSON step as the sales variant; only the EJB method differs.
     */
    public static SqlTable getLastPurchaseRefCode(String jsonParam, long beId, long refId, Date tDate, String refType, SqlTable table, List<Integer> rowList, String... condField) {
        RefCodeLocal refCodeLocal = TrdgEJBLib.getRefCodeEJB();
        String proInfo = MacJSONUtil.objectToJson(SqlTableLib.toObjectList(MacPriceUtil.buildFooterTable(true, table, rowList, condField), ProInfo.class));
        return refCodeLocal.getLastPurchaseRefCode(beId, refId, DateLib.dateToString(tDate), refType, proInfo, jsonParam);
    }

    /**
     * Builds the path erp/trdg/sales/priceList/{beId}/{uId}/{proId}, so beId 1, uId 2 and proId 3
     * give erp/trdg/sales/priceList/1/2/3. loadAll and upnoIds travel as header parameters rather
     * than in the path.
     */
    @Deprecated
    public static SqlTable getPriceList(long beId, long uId, long proId, int loadAll, String upnoIds) {
        StringBuffer path = new StringBuffer();
        path.append("erp/trdg/sales")
                .append("/priceList")
                .append("/").append(beId)
                .append("/").append(uId)
                .append("/").append(proId);

        Map<String, Object> headerParam = new HashMap<>();
        headerParam.put("loadAll", loadAll);
        headerParam.put("upnoIds", upnoIds);

        return ErpQueryUtil.getWsDataWithHeaderParam(path.toString(), headerParam);
    }

    /**
     * This method appends lotno as-is as the last path segment and sends tranCode as a header.
     */
    public static List<SqlTable> checkProSoleLotno(long beId, String tranCode, long proId, String lotno) {
        StringBuffer path = new StringBuffer();
        path.append("erp/trdg/common")
                .append("/soleLotno")
                .append("/").append(beId)
                .append("/").append(proId)
                .append("/").append(lotno);

        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);
        ws.addHeaderParam("tranCode", tranCode);

        HttpResponse response = ws.sendRequest();
        // Any non-OK response yields null; an OK one has its body parsed as a JSON list of
        // SqlTable.
        if (WsFactory.isResponseOK(response)) {
            String info = WsFactory.resolveResponse(response);
            return MacJSONUtil.jsonToList(info, SqlTable.class);
        }
        return null;
    }

    /**
     * Only beId goes into the path; the source id, date and source go in headers named
     * oemSourceId, tDate and oemSource.
     */
    public static List<SqlTable> loadOemData(long beId, long oemSourceId, String tDate, String source) {
        StringBuffer path = new StringBuffer();
        path.append("erp/trdg/oem")
                .append("/loadOemData")
                .append("/").append(beId);

        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);
        ws.addHeaderParam("oemSourceId", oemSourceId);
        ws.addHeaderParam("tDate", tDate);
        ws.addHeaderParam("oemSource", source);

        HttpResponse response = ws.sendRequest();
        if (WsFactory.isResponseOK(response)) {
            String info = WsFactory.resolveResponse(response);
            return MacJSONUtil.jsonToList(info, SqlTable.class);
        }
        return null;
    }

    /**
     * Same pattern under erp/trdg/papd, but with headers named sourceId and sourceType instead of
     * the OEM-specific names.
     */
    public static List<SqlTable> loadAsbData(long beId, long asbSourceId, String tDate, String source) {
        StringBuffer path = new StringBuffer();
        path.append("erp/trdg/papd")
                .append("/loadAsbData")
                .append("/").append(beId);

        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);
        ws.addHeaderParam("sourceId", asbSourceId);
        ws.addHeaderParam("tDate", tDate);
        ws.addHeaderParam("sourceType", source);

        HttpResponse response = ws.sendRequest();
        if (WsFactory.isResponseOK(response)) {
            String info = WsFactory.resolveResponse(response);
            return MacJSONUtil.jsonToList(info, SqlTable.class);
        }
        return null;
    }

    /**
     * The caller-built sourceXmlArray string is sent unchanged in the sourceIdXml header.
     */
    public static List<SqlTable> loadSourceBomTran(long beId, String sourceXmlArray, String tDate, String source) {
        StringBuffer path = new StringBuffer();
        path.append("erp/trdg/papd")
                .append("/loadSourceBomTran")
                .append("/").append(beId);

        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);
        ws.addHeaderParam("sourceIdXml", sourceXmlArray);
        ws.addHeaderParam("tDate", tDate);
        ws.addHeaderParam("sourceType", source);

        HttpResponse response = ws.sendRequest();
        if (WsFactory.isResponseOK(response)) {
            String info = WsFactory.resolveResponse(response);
            return MacJSONUtil.jsonToList(info, SqlTable.class);
        }
        return null;
    }

    /**
     * mainTableName becomes a path segment and tranIds a header; the result is whatever
     * ErpQueryUtil returns for that request.
     */
    public static SqlTable getDiscTable(String mainTableName, String tranIds) {
        StringBuffer path = new StringBuffer();
        path.append("erp/trdg/common")
                .append("/getDiscTable")
                .append("/").append(mainTableName);

        Map<String, Object> headerParam = new HashMap<>();
        headerParam.put("tranIds", tranIds);

        return ErpQueryUtil.getWsDataWithHeaderParam(path.toString(), headerParam);
    }

    /**
     * Both table names become consecutive path segments after getRemTable, with mainTableName
     * first.
     */
    public static SqlTable getRemarks(String mainTableName, String remarkTableName, String tranIds) {
        StringBuffer path = new StringBuffer();
        path.append("erp/trdg/common")
                .append("/getRemTable")
                .append("/").append(mainTableName)
                .append("/").append(remarkTableName);

        Map<String, Object> headerParam = new HashMap<>();
        headerParam.put("tranIds", tranIds);

        return ErpQueryUtil.getWsDataWithHeaderParam(path.toString(), headerParam);
    }

    /**
     * Joins the proId of every row into a comma-separated string before calling the purchase EJB,
     * so proIds 10, 20 and 30 become "10,20,30". An empty table produces "", which is still sent.
     */
    public static SqlTable getProMOQMPQTable(long beId, SqlTable proTable, String tDate) {
        String proIds = "";
        // Rows are read from 1 through size, so this loop treats the SqlTable as 1-based.
        for (int rec = 1; rec <= proTable.size(); rec++) {
            // A comma is added only once proIds is non-empty, which keeps the string free of a
            // leading comma.
            if (!StringLib.isEmpty(proIds)) proIds += ",";
            proIds += proTable.getLong(rec, "proId");
        }
        // The EJB is obtained only after the loop, so the ids are joined even when the EJB turns
        // out to be unavailable.
        PurchaseLocal purchaseEJB = TrdgEJBLib.getPurchaseEJB();
        if (purchaseEJB != null) {
            return purchaseEJB.getProMOQMPQTable(beId, proIds, tDate);
        }
        return null;
    }

    public static SqlTable getProLotnoUc(long beId, String proLotnoInfo) {
        PapdLocal papdEJB = TrdgEJBLib.getPapdEJB();
        if (papdEJB != null) {
            return papdEJB.getProLotnoUc(beId, proLotnoInfo);
        }
        return null;
    }
}
