/*
 * Merges every cached multi-flow setting into one map from field name to that field's non-empty
 * RemLookupType. When two settings share a field name, the setting read later overwrites the
 * earlier entry.
 */
package com.zaldator.erp.ac.share.util;

import com.zaldator.core.server.CawCache;
import com.zaldator.erp.ac.share.meta.acMultiFlow.AcMultiFlow;
import com.zaldator.erp.ac.share.meta.acMultiFlow.AcMultiFlowField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AcMultiFlowUtil {

    public static Map<String, String> getRemLookupMap() {
        Map<String, String> remLookupMap = new HashMap<>();

        List<String> keys = CawCache.getCache("ac_acMultiFlow").getKeys();

        for (String key : keys) {
            AcMultiFlow setting = (AcMultiFlow) CawCache.getObject("ac_acMultiFlow", key);

            // Keys whose cached object is null are skipped.
            if (setting == null) {
                continue;
            }

            for (AcMultiFlowField field : setting.getFieldList()) {
                if (!field.getRemLookupType().isEmpty()) {
                    remLookupMap.put(field.getFieldName(), field.getRemLookupType());
                }
            }
        }

        return remLookupMap;
    }
}
