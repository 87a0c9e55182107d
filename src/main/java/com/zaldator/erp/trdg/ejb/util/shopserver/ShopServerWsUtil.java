/*
 * Wraps calls to a remote shop server's REST endpoints over HTTP. It obtains OAuth tokens and
 * fetches stock and lot-number tables. The ShopServerInfo passed in is shared, mutable state:
 * getToken and refreshToken write new tokens into it, and the stock methods read the access token
 * from it for the Authorization header. A stock call that fails with a token error gets a new
 * token and retries once. The recursive retry passes refreshToken=false, so one request makes at
 * most two calls to the stock endpoint.
 */
package com.zaldator.erp.trdg.ejb.util.shopserver;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.restful.base.WsParameter;
import com.zaldator.core.share.restful.base.WsType;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.trdg.share.shopserver.ShopServerInfo;

import java.util.Map;

import org.apache.http.HttpResponse;

public class ShopServerWsUtil {

    /**
     * Returns true only for a non-null response with HTTP status 400 whose first "error_id" header
     * converts to 100022. getHQServer* uses this to decide to fetch a brand-new token with the
     * password grant.
     */
    public static boolean isTokenInvid(HttpResponse response) {
        boolean invid = false;
        if (response != null && response.getStatusLine().getStatusCode() == 400) {
            if (response.containsHeader("error_id")) {
                invid = ConvertLib.toInteger(response.getHeaders("error_id")[0].getValue()) == 100022;
            }
        }

        return invid;
    }

    /**
     * Same test as isTokenInvid, but for error_id 100023. Callers respond to it by trying the
     * refresh-token grant instead of a full login.
     */
    public static boolean isTokenExpired(HttpResponse response) {
        boolean expired = false;
        if (response != null && response.getStatusLine().getStatusCode() == 400) {
            if (response.containsHeader("error_id")) {
                expired = ConvertLib.toInteger(response.getHeaders("error_id")[0].getValue()) == 100023;
            }
        }

        return expired;
    }


    /**
     * Uses the password grant and stores both tokens on svInfo. Any failure, whether a non-OK
     * response or missing JSON keys, overwrites both stored tokens with "". Callers can therefore
     * detect failure by checking svInfo.getAccess_token() for emptiness.
     */
    public static void getToken(ShopServerInfo svInfo) {
        String access_token = "";
        String refresh_token = "";

        String url = "http://" + svInfo.getServerIp() + ":" + svInfo.getServerPort();
        String path = "/jsf/rfws/oauth/token";
        WsParameter wsParam = new WsParameter(url, path, WsType.post);
        wsParam.addQueryParam("client_id", svInfo.getClientId());
        wsParam.addQueryParam("client_secret", svInfo.getClientKey());
        wsParam.addQueryParam("grant_type", "password");
        wsParam.addQueryParam("username", svInfo.getUserAcc());
        wsParam.addQueryParam("password", svInfo.getUserPwd());
        wsParam.addQueryParam("skippwdencode", "true");

        HttpResponse response = WsLib.callWs(wsParam);

        if (WsLib.isResponseOK(response)) {
            Map<String, String> jsonData = WsLib.resolveResponseAsMap(response);
            if (jsonData.containsKey("access_token")) {
                access_token = jsonData.get("access_token");
            }
            if (jsonData.containsKey("refresh_token")) {
                refresh_token = jsonData.get("refresh_token");
            }
        }

        // These assignments run on both success and failure, so a failed login clears any previous
        // tokens rather than leaving them in place.
        svInfo.setAccess_token(access_token);
        svInfo.setRefresh_token(refresh_token);
    }

    /**
     * Uses the refresh_token grant with the refresh token already held in svInfo, which a prior
     * getToken must have set. Only the access token is replaced, and only on success. The return
     * value is the new token, or "" on failure, and svInfo is left untouched in that case.
     */
    public static String refreshToken(ShopServerInfo svInfo) {
        String newToken = "";

        String url = "http://" + svInfo.getServerIp() + ":" + svInfo.getServerPort();
        String path = "/jsf/rfws/oauth/token";
        WsParameter wsParam = new WsParameter(url, path, WsType.post);
        wsParam.addQueryParam("client_id", svInfo.getClientId());
        wsParam.addQueryParam("client_secret", svInfo.getClientKey());
        wsParam.addQueryParam("grant_type", "refresh_token");
        wsParam.addQueryParam("refresh_token", svInfo.getRefresh_token());

        HttpResponse response = WsLib.callWs(wsParam);

        if (WsLib.isResponseOK(response)) {
            Map<String, String> jsonData = WsLib.resolveResponseAsMap(response);
            if (jsonData.containsKey("access_token")) {
                newToken = jsonData.get("access_token");
                svInfo.setAccess_token(newToken);
            }
        }

        return newToken;
    }


    /**
     * Entry point that allows one token-recovery retry.
     */
    public static SqlTable getHQServerLotno(ShopServerInfo svInfo, String beIds, String proLocXml, String tDate, String approved, String tranType, String tranId, String virDeptId) {
       return getHQServerLotno(true, svInfo, beIds, proLocXml, tDate, approved, tranType, tranId, virDeptId);
    }

    /**
     * With refreshToken=true, a token error triggers a re-authentication and then a single
     * recursive call with refreshToken=false. An error on that second call is returned as null
     * instead of retrying again. Any other non-OK response also yields null.
     */
    public static SqlTable getHQServerLotno(boolean refreshToken, ShopServerInfo svInfo, String beIds, String proLocXml, String tDate, String approved, String tranType, String tranId, String virDeptId) {
        SqlTable assignStock = null;
        String url = "http://" + svInfo.getServerIp() + ":" + svInfo.getServerPort();
        String path = "/jsf/rfws/erp/trdg/stock/getStockLotno/" + tDate;
        WsParameter wsParam = new WsParameter(url, path, WsType.get);
        wsParam.addHeaderParam("client_id", svInfo.getClientId());
        wsParam.addHeaderParam("Authorization", svInfo.getAccess_token());
        wsParam.addQueryParam("beId", beIds);
        wsParam.addQueryParam("proList", proLocXml);
        wsParam.addQueryParam("apv", approved);
        wsParam.addQueryParam("tranType", tranType);
        wsParam.addQueryParam("tranId", tranId);
        wsParam.addQueryParam("virDeptId", virDeptId);
        // The endpoint is always asked for all lots ("loadAll"=1); callers cannot change this.
        wsParam.addQueryParam("loadAll", "1");

        HttpResponse response = WsLib.callWs(wsParam);

        if (WsLib.isResponseOK(response)) {
            assignStock = MacJSONUtil.jsonToObject(WsLib.resolveResponse(response), SqlTable.class);
        } else if (refreshToken && isTokenInvid(response)) {
            getToken(svInfo);
            if (!StringLib.isEmpty(svInfo.getAccess_token())) {
                // The retry reads the new access token that getToken just stored in svInfo.
                assignStock = getHQServerLotno(false, svInfo, beIds, proLocXml, tDate, approved, tranType, tranId, virDeptId);
            } else {
                // Called only when the password-grant login produced no access token.
                ShopServerUtil.removeCacheUser();
            }
        } else if (refreshToken && isTokenExpired(response)) {
            String newToken = refreshToken(svInfo);
            if (!StringLib.isEmpty(newToken)) {
                // If the refresh fails, no login fallback is tried here and the method returns
                // null.
                assignStock = getHQServerLotno(false, svInfo, beIds, proLocXml, tDate, approved, tranType, tranId, virDeptId);
            }
        }

        return assignStock;

    }

    /**
     * Entry point that allows one token-recovery retry.
     */
    public static SqlTable getHQServerStock(ShopServerInfo svInfo, String tranType, long tranId, String beIds, String proXml, String tDate) {
        return getHQServerStock(true, svInfo, tranType, tranId, beIds, proXml, tDate);
    }


    /**
     * Same authentication and retry pattern as getHQServerLotno. tranId is sent as its decimal
     * string, for example 42 becomes "42".
     */
    public static SqlTable getHQServerStock(boolean refreshToken, ShopServerInfo svInfo, String tranType, long tranId, String beIds, String proXml, String tDate) {
        SqlTable assignStock = null;

        String url = "http://" + svInfo.getServerIp() + ":" + svInfo.getServerPort();
        String path = "/jsf/rfws/erp/trdg/stock/getStock/" + tDate;
        WsParameter wsParam = new WsParameter(url, path, WsType.get);
        wsParam.addHeaderParam("client_id", svInfo.getClientId());
        wsParam.addHeaderParam("Authorization", svInfo.getAccess_token());
        wsParam.addQueryParam("beId", beIds);
        wsParam.addQueryParam("proList", proXml);
        wsParam.addQueryParam("tranType", tranType);
        wsParam.addQueryParam("tranId", tranId + "");

        HttpResponse response = WsLib.callWs(wsParam);

        if (WsLib.isResponseOK(response)) {
            assignStock = MacJSONUtil.jsonToObject(WsLib.resolveResponse(response), SqlTable.class);
        } else if (refreshToken && isTokenInvid(response)) {
            getToken(svInfo);
            if (!StringLib.isEmpty(svInfo.getAccess_token())) {
                assignStock = getHQServerStock(false, svInfo, tranType, tranId, beIds, proXml, tDate);
            } else {
                ShopServerUtil.removeCacheUser();
            }
        } else if (refreshToken && isTokenExpired(response)) {
            String newToken = refreshToken(svInfo);
            if (!StringLib.isEmpty(newToken)) {
                assignStock = getHQServerStock(false, svInfo, tranType, tranId, beIds, proXml, tDate);
            }
        }

        return assignStock;
    }


}
