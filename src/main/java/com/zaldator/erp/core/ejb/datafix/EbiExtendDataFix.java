/*
 * Links ebibuilder rows to their queryset by code, using a map of JSON definitions read from the
 * cache under erp_ebiExtend and ebiExtend. It declares the After_Jboss_Sync range and builds one
 * update per map entry, sending them all as a single batch. Errors are logged and not rethrown.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

import java.util.HashMap;

public class EbiExtendDataFix extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_Sync;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int run() {

        try {
         final StringBuilder sb = new StringBuilder();

            // The cast is unchecked, so the cached object must be a HashMap of JSONObject values
            // keyed by builder code.
            final HashMap<String, JSONObject> ebiExtendMap = (HashMap<String, JSONObject>) CawCache.getObject("erp_ebiExtend", "ebiExtend");

            if(ebiExtendMap != null && ebiExtendMap.size() > 0){
                for(String ebiBuilderCode : ebiExtendMap.keySet()) {

                    final JSONObject ebiBuilder = ebiExtendMap.get(ebiBuilderCode);
                    // A null entry is skipped and adds no statement.
                    if(ebiBuilder != null) {
                        final String code = ConvertLib.toString(ebiBuilder.getString("code"));
                        final String querySetCode = ConvertLib.toString(ebiBuilder.getString("querySetCode"));

                        // Example: code 'B1' with querySetCode 'Q1' sets qSourceId on builder B1
                        // to the id of queryset Q1. If either code has no match, nothing changes.
                        sb.append(" update ebibuilder a, queryset b set a.qSourceId = b.id where a.code = '" + code + "' and b.code = '" + querySetCode + "'; ");
                    }
                }

            }

            // A null or empty map, or one holding only null entries, leaves sb empty, and then no
            // SQL is sent.
            if(!sb.toString().isEmpty()){
                CawDs.getSqlResult(sb.toString());
            }
        }
        catch (Exception e) {
            CawLog.error(e);
        }
        return -1;
    }

}
