package com.zaldator.core.share.ebi;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** What an application adds to an EBI query: columns it fills (returned by name) and function rights. */
public interface EbiHandler {

    /** Fills or changes output columns for the report's options; returns the columns it updated. */
    default Set<String> handleOutputCol(Map<String, EbiOutputColumn> outputCols, Map<String, Object> reportOption) {
        return new HashSet<>();
    }

    /** The EBI functions the handler allows (true) or forbids (false). */
    default Map<String, Boolean> handleEBIFuncRight() {
        return new java.util.HashMap<>();
    }
}
