package com.zaldator.core.ejb.bean.datashare;

import com.zaldator.core.share.meta.search.StLookupDto;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DsObjectLib {

    public static Map<String,List<StLookupDto>> getStLookupDtoMap(Map<String,Set<Long>> arg0) {
        throw new UnsupportedOperationException();
    }
}
