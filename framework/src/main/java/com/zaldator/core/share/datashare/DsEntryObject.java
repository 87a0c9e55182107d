/*
 * Pairs a record's text value with the list of its binary parts. Both start empty rather than
 * null, and stay that way until a setter passes null.
 */
package com.zaldator.core.share.datashare;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A shared record as text (JSON) with its files. */
public class DsEntryObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value = "";
    private List<DsEntryByte> byteInfos = new ArrayList<>();

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The live list, so callers add DsEntryByte items to it directly.
     */
    public List<DsEntryByte> getByteInfos() {
        return byteInfos;
    }

    public void setByteInfos(List<DsEntryByte> byteInfos) {
        this.byteInfos = byteInfos;
    }

}
