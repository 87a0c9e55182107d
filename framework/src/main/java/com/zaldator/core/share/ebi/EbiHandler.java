package com.zaldator.core.share.ebi;

import java.util.Map;
import java.util.Set;

public interface EbiHandler {

    default Set<String> handleOutputCol(Map<String,EbiOutputColumn> arg0, Map<String,Object> arg1) {
        throw new UnsupportedOperationException();
    }

    default Map<String,Boolean> handleEBIFuncRight() {
        throw new UnsupportedOperationException();
    }
}
