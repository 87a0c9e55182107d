/*
 * Runs a search on the server through a put request to search/searchData and returns the result as
 * a table. The shorter overloads fill in defaults (beId 0, no access check, loadAll true) and all
 * end in the six-argument method. That method builds an StParameter from the search name, one
 * condition and any extra fields, and always asks for needShow.
 */
package com.zaldator.erp.root.bean.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.root.share.util.RootUtil;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import java.util.List;

import org.apache.http.HttpResponse;

public class RootQueryUtil {

    public static SqlTable searchDataByCond(String stSearch, String cond, List<String> extraFieldList) {
        return searchDataByCond(0L, stSearch, cond, extraFieldList);
    }

    public static SqlTable searchDataByCond(long beId, String stSearch, String cond, List<String> extraFieldList) {
        return searchDataByCond(beId, stSearch, cond, extraFieldList, false);
    }

    public static SqlTable searchDataByCond(long beId, String stSearch, String cond, List<String> extraFieldList, boolean checkAccess) {
        return searchDataByCond(beId, stSearch, cond, extraFieldList, checkAccess, true);
    }

    public static SqlTable searchDataByCond(long beId, String stSearch, String cond, List<String> extraFieldList, boolean checkAccess, boolean loadAll) {
        StParameter param = new StParameter();
        param.setStSearch(stSearch);
        param.setCheckAccess(checkAccess);
        param.setNeedShow(true);
        param.setBeId(beId);

        param.getAppendConds().add(RootUtil.simpleCond(cond));
        // A null or empty extra field list adds nothing.
        if(extraFieldList != null && extraFieldList.size() > 0){
            for(String field : extraFieldList){
                param.addExtraField(field);
            }
        }
        // Only when loadAll is false does the search also check expired, locked and approval
        // state.
        if(!loadAll) {
            param.setCheckExpired(true);
            param.setCheckLocked(true);
            param.setCheckApv(true);
        }
        RestfulWs ws = WsFactory.createWS("search/searchData", WsType.put);
        ws.setObject(param);
        HttpResponse response = ws.sendRequest();
        // A failed response returns null, not an empty table, so callers must check for null.
        if(!WsFactory.isResponseOK(response)){
            return null;
        }
        return WsFactory.resolveResponseAsSqlTable(response);
    }
}
