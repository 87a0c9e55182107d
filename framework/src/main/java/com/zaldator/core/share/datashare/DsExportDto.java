/*
 * Holds one exported record's lookup key together with the records it depends on. The dependencies
 * are grouped by a string key into lists of lookup values, kept in insertion order.
 */
package com.zaldator.core.share.datashare;

import com.zaldator.core.share.meta.search.StLookupDto;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A record chosen for export (as a lookup shows it) and the records it depends on. */
public class DsExportDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private StLookupDto key;
    private Map<String, List<StLookupDto>> depends = new LinkedHashMap<>();

    /**
     * Leaves key null, while the one-argument constructor sets it.
     */
    public DsExportDto() {
    }

    public DsExportDto(StLookupDto key) {
        this.key = key;
    }

    public StLookupDto getKey() {
        return key;
    }

    public void setKey(StLookupDto key) {
        this.key = key;
    }

    /**
     * Returns the live map, so callers add dependency lists to it in place.
     */
    public Map<String, List<StLookupDto>> getDepends() {
        return depends;
    }

    public void setDepends(Map<String, List<StLookupDto>> depends) {
        this.depends = depends;
    }

}
