/*
 * Static helpers that fetch ERP data as SqlTable results through two channels: a search EJB found
 * through JNDI and kept in a static field, and GET calls to REST web services. The many searchData
 * and searchWsData overloads narrow step by step to one of two EJB calls and fill in defaults on
 * the way. The business-entity id comes from the current FrameController view, or is 0 when there
 * is none; access checking defaults to on, extra params to null, and an id list becomes one "in"
 * condition. The getWsData family builds a GET request from optional header and query maps and
 * returns null when the call is not OK. The remaining helpers build conditions, paths or headers
 * for product, rate, account, vendor, deposit and group-client queries and hand them to these two
 * channels or to other EJBs.
 */
package com.zaldator.erp.core.bean.query;

import com.zaldator.CawContext;
import com.zaldator.bean.view.FrameController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.FormatSort;
import com.zaldator.core.share.restful.base.WsParameter;
import com.zaldator.core.share.restful.base.WsType;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.local.ProLocal;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.http.HttpResponse;

public class ErpQueryUtil {

    /**
     * Search EJB shared by every search method; it starts null and is filled by initSearch, which
     * each of those methods calls before using it.
     */
    private static MacSearchLocal search = null;

    /**
     * After the first successful lookup, later calls find search set and do nothing, so the JNDI
     * lookup is paid once per class load.
     */
    private static void initSearch() {
        if (search == null) {
            try {
                // If the lookup throws NamingException, it is rethrown as an unchecked exception and
                // search is left null. The next call to initSearch tries the lookup again.
                search = JNDILocator.getInstance().lookupEJB("ce01_core/MacSearchEJB", MacSearchLocal.class);
            } catch (NamingException e) {
                throw new IllegalStateException("MacSearchEJB lookup failed", e);
            }
        }

    }

    public static FormatCond simpleCond(String condStr) {
        return MacUtil.simpleCond(condStr);
    }

    public static FormatCond simpleCond(String leftField, String operator, String rightField) {
        return MacUtil.simpleCond(leftField, operator, rightField);
    }

    /**
     * The beId is read from the current view controller only when it is a FrameController;
     * otherwise 0 is used. For example, a call made outside a frame view searches with beId 0. The
     * other overloads without a beId argument pick it the same way.
     */
    public static SqlTable searchData(String searchName){
        Long beId = 0L;
        if (WebUtil.getViewController() instanceof FrameController) {
            beId = ((FrameController)WebUtil.getViewController()).getBeId();
        }
        return searchData(beId,searchName);
    }

    public static SqlTable searchData(Long beId, String searchName){
        return searchData(beId,searchName,true);
    }

    /**
     * Passes -1 as the id, which means no id. The id overload adds only non-negative ids, so the
     * list stays empty and no id condition is added to the search.
     */
    public static SqlTable searchData(Long beId, String searchName,boolean checkAccess){
        return searchData(beId, searchName, -1L,checkAccess);
    }

    public static SqlTable searchData(String searchName, long id){
        Long beId = 0L;
        if (WebUtil.getViewController() instanceof FrameController) {
            beId = ((FrameController)WebUtil.getViewController()).getBeId();
        }
        return searchData(beId,searchName, id);
    }

    public static SqlTable searchData(Long beId, String searchName, long id){
        return searchData(beId,searchName, id,true);
    }

    /**
     * Only ids of 0 or more go into the list, so 0 is kept as a real filter while any negative id
     * leaves the search unfiltered by id.
     */
    public static SqlTable searchData(Long beId, String searchName, long id,boolean checkAccess){
        List<Long> idList = new ArrayList<>();
        if (id >= 0) {
            idList.add(id);
        }
        return searchData(beId, searchName, idList,checkAccess);
    }

    public static SqlTable searchData(String searchName,List<Long> idList){
        Long beId = 0L;
        if (WebUtil.getViewController() instanceof FrameController) {
            beId = ((FrameController)WebUtil.getViewController()).getBeId();
        }
        return searchData(beId,searchName, idList);
    }

    public static SqlTable searchData(Long beId, String searchName, List<Long> idList){
        return searchData(beId,searchName, idList,true);
    }

    /**
     * A new empty extra-field list is passed, so no extra fields are requested.
     */
    public static SqlTable searchData(Long beId, String searchName, List<Long> idList,boolean checkAccess){
        return searchData(beId, searchName, idList, new ArrayList<>(), checkAccess);
    }

    public static SqlTable searchData(String searchName,List<Long> idList,List<String> extraFieldList){
        Long beId = 0L;
        if (WebUtil.getViewController() instanceof FrameController) {
            beId = ((FrameController)WebUtil.getViewController()).getBeId();
        }
        return searchData(beId,searchName, idList,extraFieldList);
    }

    public static SqlTable searchData(Long beId, String searchName, List<Long> idList, List<String> extraFieldList){
        return searchData(beId, searchName, idList, extraFieldList, true);
    }

    /**
     * idList must not be null, since its size is read directly. An empty list adds no condition,
     * so the search returns whatever the named search gives without an id filter.
     */
    public static SqlTable searchData(Long beId, String searchName, List<Long> idList, List<String> extraFieldList, boolean checkAccess){

        List<FormatCond> appendConds = new ArrayList<>();
        if (idList.size() > 0) {
            FormatCond cond = new FormatCond();
            cond.setLeftField("id");
            cond.setOperator("in");
            // comma-separated id list for the "in" condition
            StringBuffer sb = new StringBuffer();
            // The first flag puts the separator only between ids, so [5, 9, 12] becomes "5, 9, 12"
            // with no leading or trailing comma.
            boolean first = true;
            for (long id : idList) {
            	if (first) {
            		first = false;
            	} else {
            		sb.append(", ");
            	}
            	sb.append(id);
            }
            cond.setRightField(sb.toString());
            appendConds.add(cond);
        }
        return searchWsData(beId, searchName, extraFieldList, appendConds, checkAccess);
    }

    /**
     * search data from ws
     *
     * @param searchName Name of search bo
     */
    public static SqlTable searchWsData(String searchName, List<String> extraFieldList, List<FormatCond> appendConds, boolean geti18nField) {

        // When the flag is set, "i18nField" is added to the list the caller passed in, so that
        // list is changed. A new list is made only when null was given.
        if (geti18nField) {
            if (extraFieldList == null) {
                extraFieldList = ListLib.newList();
            }

            extraFieldList.add("i18nField");
        }

        return searchWsData(searchName, extraFieldList, appendConds);
    }

    /**
     * Picks beId from the view as searchData does; the next overload then adds checkAccess true
     * and a null extraParams map.
     */
    public static SqlTable searchWsData(String searchName, List<String> extraFieldList, List<FormatCond> appendConds) {

        Long beId = 0L;
        if (WebUtil.getViewController() instanceof FrameController) {
            beId = ((FrameController) WebUtil.getViewController()).getBeId();
        }

        return searchWsData(beId, searchName, extraFieldList, appendConds);
    }

    public static SqlTable searchWsData(Long beId, String searchName, List<String> extraFieldList, List<FormatCond> appendConds) {

        return searchWsData(beId, searchName, extraFieldList, appendConds, true);
    }

    public static SqlTable searchWsData(Long beId, String searchName, List<String> extraFieldList, List<FormatCond> appendConds, boolean checkAccess) {

        return searchWsData(beId, searchName, extraFieldList, appendConds, null, checkAccess);
    }

    /**
     * All arguments go straight to the EJB, and its table is returned unchanged.
     */
    public static SqlTable searchWsData(Long beId, String searchName, List<String> extraFieldList, List<FormatCond> appendConds, Map<String, Object> extraParams,boolean checkAccess) {

        initSearch();
        SqlTable result = search.searchData(beId, searchName, extraFieldList, appendConds, extraParams, checkAccess);

        return result;
    }

    /**
     * Adds sort order and a loadAll flag. No overload here fills these in, so callers must pass
     * beId and every flag themselves.
     */
    public static SqlTable searchWsData(Long beId, String searchName, List<String> extraFieldList, List<FormatCond> appendConds, Map<String, Object> extraParams, List<FormatSort> sorts,
                                        boolean checkAccess, boolean loadAll) {

        initSearch();
        return search.searchData(beId, searchName, extraFieldList, appendConds, extraParams, sorts, checkAccess, loadAll);
    }

    public static SqlTable searchDataByCond(String tableName, String cond){
        return searchDataByCond(tableName, cond, 0);
    }

    /**
     * The two-argument form passes rowLimit 0. The table name and the raw condition text are
     * handed to the EJB as they are.
     */
    public static SqlTable searchDataByCond(String tableName, String cond, int rowLimit){
        initSearch();
        return search.searchDataByCond(tableName, cond, rowLimit);
    }

    public static SqlTable getWsData(String path) {

        return getWsData(path, null, null);
    }

    public static SqlTable getWsDataWithHeaderParam(String path, Map<String, Object> headerParam) {

        return getWsData(path, headerParam, null);
    }

    public static SqlTable getWsDataWithQueryParam(String path, Map<String, String> queryParam) {

        return getWsData(path, null, queryParam);
    }

    /**
     * getWsDateResponse gives back either an OK response or null. The body is turned into a table
     * only when isResponseOK accepts the response; otherwise null is returned.
     */
    public static SqlTable getWsData(String path, Map<String, Object> headerParam, Map<String, String> queryParam) {

        HttpResponse response = getWsDateResponse(path, headerParam, queryParam);
        if (WsFactory.isResponseOK(response)) {
            return WsFactory.resolveResponseAsSqlTable(response);
        } else {
            return null;
        }
    }

    public static List<SqlTable> getWsDataList(String path) {

        return getWsDataList(path, null, null);
    }

    public static List<SqlTable> getWsDataListWithHeaderParam(String path, Map<String, Object> headerParam) {

        return getWsDataList(path, headerParam, null);
    }

    public static List<SqlTable> getWsDataListWithQueryParam(String path, Map<String, String> queryParam) {

        return getWsDataList(path, null, queryParam);
    }

    /**
     * The explicit null check covers every failed call, because getWsDateResponse returns null for
     * any non-OK response. An OK body is read as a JSON array, one SqlTable per element.
     */
    public static List<SqlTable> getWsDataList(String path, Map<String, Object> headerParam, Map<String, String> queryParam) {
        HttpResponse response = getWsDateResponse(path, headerParam, queryParam);

        if (response == null) {
            return null;
        }

        String info = WsFactory.resolveResponse(response);
        return MacJSONUtil.jsonToList(info, SqlTable.class);
    }

    /**
     * Header values are added as objects. Query values are turned into text with toString, so each
     * value in queryParam must be non-null. Either map may be null, and then that kind of
     * parameter is skipped.
     */
    private static HttpResponse getWsDateResponse(String path, Map<String, Object> headerParam, Map<String, String> queryParam) {
        WsParameter ws = WsLib.createWsParam(path, WsType.get);

        if (headerParam != null) {
            for (Object key : headerParam.keySet()) {
                ws.addHeaderParam(key.toString(), headerParam.get(key));
            }
        }
        if (queryParam != null) {
            for (Object key : queryParam.keySet()) {
                ws.addQueryParam(key.toString(), queryParam.get(key).toString());
            }
        }

        HttpResponse response = WsLib.callWs(ws);
        // A non-OK response becomes null here, so callers cannot tell a failed call from a missing
        // response.
        if (!WsFactory.isResponseOK(response)) {
            return null;
        }

        return response;
    }

    /**
     * A curId above 0 adds an id filter, while 0 or less keeps every currency for domCurId; curId
     * must be non-null because it is unboxed. tDate is passed as text, and rows match when
     * startDate <= tDate <= endDate, both ends included.
     */
    public static List<FormatCond> getRateFormatCond(Long curId, Long domCurId, String tDate) {
        List<FormatCond> appendConds = new ArrayList<>();
        if (curId > 0) {
            appendConds.add(simpleCond("id","=",String.valueOf(curId)));
        }
        appendConds.add(simpleCond("domCurId","=",String.valueOf(domCurId)));
        appendConds.add(simpleCond("startDate","<=",tDate));
        appendConds.add(simpleCond("endDate",">=",tDate));
        return appendConds;
    }

    /**
     * The current user's uid is read from CawContext and passed first. curIds is sent as one
     * string, as given.
     */
    public static SqlTable getRateInfoMulti(String curIds, Long domCurId, String tDate){
        ErpQueryLocal query = MacEJBLib.getQueryEJB();
        return query.getRateMulti(CawContext.getUser().getUid(),curIds,domCurId,tDate);
    }

    /**
     * 拉客戶黑名單狀態
     */
    public static boolean efe_check_cli_status(String searchName, long id) {
        // An id of 0 returns false at once, without any call.
        if(id == 0L){
            return false;
        }
        // searchName is added as a path segment and id as the query parameter "id". The result is
        // true only when the body is exactly "true"; any other body or a non-OK response gives
        // false.
        RestfulWs ws = WsFactory.createWS("erp/query/blackstatus", com.zaldator.web.rfws.WsType.get);
        ws.addPathParam(searchName);
        ws.addQueryParam("id", id + "");
        HttpResponse resp = ws.sendRequest();

        if (WsFactory.isResponseOK(resp)) {
            return WsFactory.resolveResponse(resp).equals("true");
        }

        return false;
    }

    /**
     * 获取产品信息
     * @param srcTable 数据表，默认ID字段为proId
     * @param beId 法人ID
     */
    public static SqlTable getProInfo(SqlTable srcTable, Long beId) {

        // Uses "proId" as the column that holds the product ids.
        return getProInfo(srcTable, beId, "proId");
    }

    /**
     * 获取产品信息
     * @param srcTable 数据表
     * @param beId 法人ID
     * @param proId 产品ID字段
     */
    public static SqlTable getProInfo(SqlTable srcTable, Long beId, String proId) {
        // A null or empty source table returns null before any XML is built or any call is made.
        if (srcTable == null || srcTable.size() == 0) {
            return null;
        }

        // The caller's column name goes in the first array, while the second array always holds
        // "proId". The XML string built here is what the web-service overload sends.
        String proInfo = MacXMLUtil.buildXmlString(srcTable, new String[]{proId}, new String[]{"proId"});
        return getProInfo(beId, proInfo);
    }

    /**
     * 获取产品信息
     * @param beId 法人ID
     * @param proInfo 产品信息XML字符串
     */
    public static SqlTable getProInfo(Long beId, String proInfo) {
        // String.valueOf turns a null beId into the text "null" and does not throw. The XML
        // travels as the query parameter "xml" to erp/pro/proInfo, and a failed call yields null.
        Map<String, String> qeuryParam = new HashMap<>();
        qeuryParam.put("beId", String.valueOf(beId));
        qeuryParam.put("xml", proInfo);

        return getWsDataWithQueryParam("erp/pro/proInfo", qeuryParam);
    }

    /**
     * 获取产品可用单位信息
     * @param srcTable 数据表，默认ID字段为proId
     * @param beId 法人ID
     */
    public static SqlTable getProRatioList(SqlTable srcTable, Long beId) {

        // Uses "proId" as the column that holds the product ids.
        return getProRatioList(srcTable, beId, "proId");
    }

    /**
     * 获取产品可用单位信息
     * @param srcTable 数据表
     * @param beId 法人ID
     * @param proId 产品ID字段
     */
    public static SqlTable getProRatioList(SqlTable srcTable, Long beId, String proId) {
        // A null or empty source table returns null before the product EJB is reached.
        if (srcTable == null || srcTable.size() == 0) {
            return null;
        }

        String proInfo = MacXMLUtil.buildXmlString(srcTable, new String[]{proId}, new String[]{"proId"});
        // beId must be non-null here, because longValue is called on it, unlike in getProInfo.
        return getProRatioList(beId.longValue(), proInfo);
    }

    /**
     * 获取产品可用单位信息
     * @param beId 法人ID
     * @param proInfo 产品信息XML字符串
     */
    public static SqlTable getProRatioList(long beId, String proInfo) {

        // Calls the product EJB directly, not a web service, with beId passed as decimal text.
        ProLocal proLocal = MacEJBLib.getProEJB();
        return proLocal.getProUnitList(beId + "", proInfo);
    }

    /**
     * 获取产品可用常调单位信息
     * @param srcTable 数据表，默认ID字段为proId
     * @param beId 法人ID
     */
    public static SqlTable getProDualRatioList(SqlTable srcTable, Long beId) {

        // Uses "proId" as the column that holds the product ids.
        return getProDualRatioList(srcTable, beId, "proId");
    }

    /**
     * 获取产品可用常调单位信息
     * @param srcTable 数据表
     * @param beId 法人ID
     * @param proId 产品ID字段
     */
    public static SqlTable getProDualRatioList(SqlTable srcTable, Long beId, String proId) {
        // A null or empty source table returns null before the product EJB is reached.
        if (srcTable == null || srcTable.size() == 0) {
            return null;
        }

        String proInfo = MacXMLUtil.buildXmlString(srcTable, new String[]{proId}, new String[]{"proId"});
        // beId must be non-null here, because longValue is called on it.
        return getProDualRatioList(beId.longValue(), proInfo);
    }

    /**
     * 获取产品可用常调单位信息
     * @param beId 法人ID
     * @param proInfo 产品信息XML字符串
     */
    public static SqlTable getProDualRatioList(long beId, String proInfo) {

        // Same path as getProRatioList, but asks the product EJB for the dual unit list.
        ProLocal proLocal = MacEJBLib.getProEJB();
        return proLocal.getProDualUnitList(beId + "", proInfo);
    }


    public static SqlTable getAccoutInfo(SqlTable srcTable) {
        // Uses "accId" as the column that holds the account ids.
        return getAccoutInfo(srcTable, "accId");
    }

    public static SqlTable getAccoutInfo(SqlTable srcTable, String accIdField) {

        String accIdList = "";
        // Rows are read from 1 to size, so row numbers start at 1; srcTable must not be null. Ids
        // of 0 are skipped and repeated ids are kept. For example, accId values 3, 0, 7, 3 give
        // "3, 7, 3".
        for (int j = 1; j <= srcTable.size(); j++) {
            if (srcTable.getLong(j, accIdField) != 0L) {
                accIdList += (StringLib.isEmpty(accIdList) ? "" : ", ") + srcTable.getLong(j, accIdField);
            }
        }

        // If every id is 0 or the table is empty, null is returned and no search is made.
        if (StringLib.isEmpty(accIdList)) {
            return null;
        }

        List<String> extraField = new ArrayList<>();
        extraField.add("i18nField");
        List<FormatCond> appendConds = new ArrayList<>();
        appendConds.add(simpleCond("id","in", accIdList));

        // Searches "account" with i18nField added, using the beId from the view and access
        // checking on.
        return ErpQueryUtil.searchWsData("account", extraField, appendConds);
    }

    /**
     * The user uid, currency ids and date are all sent as headers, not as path or query values. A
     * non-OK response gives null.
     */
    public static SqlTable getRateInfo( Long curId,  Long domCurId,  String tDate) {

        RestfulWs ws = WsFactory.createWS("erp/query/getRate", com.zaldator.web.rfws.WsType.get);
        ws.addHeaderParam("uId", CawContext.getUser().getUid());
        ws.addHeaderParam("curId", curId);
        ws.addHeaderParam("domCurId", domCurId);
        ws.addHeaderParam("tDate", tDate);
        HttpResponse response = ws.sendRequest();
        if (!WsFactory.isResponseOK(response)) {
            return null;
        }
        return WsFactory.resolveResponseAsSqlTable(response);
    }

    public static SqlTable getVenContact(long venId) {
        List<FormatCond> appendConds = new ArrayList<>();
        // The condition is raw text for simpleCond, with venId added as a number. For example,
        // venId 42 gives "#vent#.hId = 42".
        appendConds.add(simpleCond("#vent#.hId = " + venId));
        return searchWsData("venContact", null, appendConds);
    }

    public static SqlTable getVenHp(long venId) {
        List<FormatCond> appendConds = new ArrayList<>();
        // Same form as getVenContact: the venId number is put into a raw condition on the venhp
        // search's hId.
        appendConds.add(simpleCond("#venhp#.hId = " + venId));
        return searchWsData("venhp", null, appendConds);
    }

    public static SqlTable getCusHp(long venId) {
        List<FormatCond> appendConds = new ArrayList<>();
        // The parameter is named venId, but it filters the cushp search's hId the same way.
        appendConds.add(simpleCond("#cushp#.hId = " + venId));
        return searchWsData("cushp", null, appendConds);
    }

    public static SqlTable getBePeriod(long beId) {
        List<FormatCond> appendConds = new ArrayList<>();
        // Filters the accountPeriod search by the beId column, using the number given instead of
        // the one from the view.
        appendConds.add(simpleCond("#accountPeriod#.beId = " + beId));
        return searchWsData("accountPeriod", null, appendConds);
    }

    public static List<SqlTable> getDepositReceipt(long beId, long uId, String AIType, long AIId, long sourceId, String tDate, String orderList, String moduleFrom) {
        // Defaults loadGroupCo to false; the next overload adds an empty arapAlloType.
        return getDepositReceipt(beId, uId, AIType, AIId, sourceId, tDate, orderList, moduleFrom, false);
    }

    public static List<SqlTable> getDepositReceipt(long beId, long uId, String AIType, long AIId, long sourceId, String tDate, String orderList, String moduleFrom, boolean loadGroupCo) {
        return getDepositReceipt(beId, uId, AIType, AIId, sourceId, tDate, orderList, moduleFrom, loadGroupCo, "");
    }

    /**
     * beId, uId, AIId and sourceId become path segments in that order. For example, 1, 2, 3, 4
     * gives "erp/query/getDepositReceipt/1/2/3/4". The other values go as headers. An OK body is
     * read as a JSON list of SqlTable, and any other response gives null.
     */
    public static List<SqlTable> getDepositReceipt(long beId, long uId, String AIType, long AIId, long sourceId, String tDate, String orderList, String moduleFrom, boolean loadGroupCo, String arapAlloType) {
        StringBuffer path = new StringBuffer();
        path.append("erp/query")
                .append("/getDepositReceipt/")
                .append(beId)
                .append("/")
                .append(uId)
                .append("/")
                .append(AIId)
                .append("/")
                .append(sourceId);

        RestfulWs ws = WsFactory.createWS(path.toString(), com.zaldator.web.rfws.WsType.get);
        ws.addHeaderParam("tDate", tDate);
        ws.addHeaderParam("orderList", orderList);
        ws.addHeaderParam("moduleFrom", moduleFrom);
        ws.addHeaderParam("AIType", AIType);
        ws.addHeaderParam("loadGroupCo", loadGroupCo);
        ws.addHeaderParam("arapAlloType", arapAlloType);
        HttpResponse response = ws.sendRequest();

        if (WsFactory.isResponseOK(response)) {
            String info = WsFactory.resolveResponse(response);
            return MacJSONUtil.jsonToList(info, SqlTable.class);
        }
        return null;
    }

    /**
     * Same shape as getDepositReceipt with sTranId as the last path segment. Only moduleFrom,
     * tDate, AIType and loadGroupCo are sent as headers.
     */
    public static List<SqlTable> getDepositLeft(long beId, long uId, String AIType, long AIId, long sTranId, String moduleFrom, String tDate, boolean loadGroupCo) {
        StringBuffer path = new StringBuffer();
        path.append("erp/query")
                .append("/getDepositLeft/")
                .append(beId)
                .append("/")
                .append(uId)
                .append("/")
                .append(AIId)
                .append("/")
                .append(sTranId);

        RestfulWs ws = WsFactory.createWS(path.toString(), com.zaldator.web.rfws.WsType.get);
        ws.addHeaderParam("moduleFrom", moduleFrom);
        ws.addHeaderParam("tDate", tDate);
        ws.addHeaderParam("AIType", AIType);
        ws.addHeaderParam("loadGroupCo", loadGroupCo);
        HttpResponse response = ws.sendRequest();
        if (WsFactory.isResponseOK(response)) {
            String info = WsFactory.resolveResponse(response);
            return MacJSONUtil.jsonToList(info, SqlTable.class);
        }
        return null;
    }
    /**
     * The flag is sent as the text "1" or "0", while cliId goes as a number object. It goes
     * through getWsData, so a failed call yields null.
     */
    public static SqlTable getGroupCliData(String cliType, long cliId, boolean loadGpCoData) {

        Map<String, Object> headerParam = new HashMap<>();
        headerParam.put("cliType", cliType);
        headerParam.put("cliId", cliId);
        headerParam.put("loadGpCoData", loadGpCoData ? "1" : "0");

        return ErpQueryUtil.getWsDataWithHeaderParam("erp/query/getGroupCli", headerParam);
    }
}
