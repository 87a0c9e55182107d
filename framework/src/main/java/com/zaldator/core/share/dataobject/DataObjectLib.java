package com.zaldator.core.share.dataobject;

import com.zaldator.core.share.meta.search.StLookupDto;

import java.util.List;
import java.util.Map;

public class DataObjectLib {

    public static Map<String,Map<Long,Long>> codeMatchCode(Map<String,List<StLookupDto>> arg0, Map<String,Map<Long,String>> arg1) {
        throw new UnsupportedOperationException();
    }
}
