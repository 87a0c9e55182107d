package com.zaldator.core.ejb.bean.datashare;

import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Lookups of the records that shared data depends on. */
public class DsObjectLib {

    /** The records (id, code, description) of each search that the ids name; ids not found are left out. */
    public static Map<String, List<StLookupDto>> getStLookupDtoMap(Map<String, Set<Long>> idsBySearch) {
        Map<String, List<StLookupDto>> dtoMap = new LinkedHashMap<>();
        StLookupLib.fillCacheDto(idsBySearch);
        for (Map.Entry<String, Set<Long>> e : idsBySearch.entrySet()) {
            List<StLookupDto> dtos = new ArrayList<>();
            for (Long id : e.getValue()) {
                StLookupDto dto = id == null || id == 0 ? null : StLookupLib.getDto(e.getKey(), id);
                if (dto != null) {
                    dtos.add(dto);
                }
            }
            dtoMap.put(e.getKey(), dtos);
        }
        return dtoMap;
    }
}
