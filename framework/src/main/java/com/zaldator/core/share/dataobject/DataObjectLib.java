package com.zaldator.core.share.dataobject;

import com.zaldator.core.share.handler.EntityHandlerLib;
import com.zaldator.core.share.meta.search.StLookupDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataObjectLib {

    /**
     * Maps the ids of the records a data object depends on (per search, as they were where it was
     * exported) to the ids of the records with the same codes here. idCodeMap receives, per
     * search, the exported ids with their codes; ids whose code is not found here are left out.
     */
    public static Map<String, Map<Long, Long>> codeMatchCode(Map<String, List<StLookupDto>> dtoMap,
            Map<String, Map<Long, String>> idCodeMap) {
        Map<String, Map<Long, Long>> idIdMap = new HashMap<>();
        if (dtoMap == null || dtoMap.isEmpty()) {
            return idIdMap;
        }
        if (idCodeMap == null) {
            idCodeMap = new HashMap<>();
        }
        for (Map.Entry<String, List<StLookupDto>> entry : dtoMap.entrySet()) {
            Map<Long, String> codes = new HashMap<>();
            idCodeMap.put(entry.getKey(), codes);
            for (StLookupDto dto : entry.getValue()) {
                codes.put(dto.getId(), dto.getCode());
            }
        }
        for (Map.Entry<String, Map<Long, String>> entry : idCodeMap.entrySet()) {
            String search = entry.getKey();
            Map<Long, Long> ids = new HashMap<>();
            if (!entry.getValue().isEmpty()) {
                Map<String, Long> found = EntityHandlerLib.getIdByCode(search, search, entry.getValue().values(), null, 0L, search,
                        null, null, null, 0);
                for (Map.Entry<Long, String> old : entry.getValue().entrySet()) {
                    Long id = found == null ? null : found.get(old.getValue());
                    if (id != null && id > 0) {
                        ids.put(old.getKey(), id);
                    }
                }
            }
            idIdMap.put(search, ids);
        }
        return idIdMap;
    }
}
