/*
 * Carries the state of one lookup request, with the search parameter riding along. Only lookupType
 * can change after construction. Its setter also pushes the new type into the parameter, so the
 * two stay in step. The parameter is transient, so after serialization it reads as null, and every
 * setter that forwards to it checks for null first.
 */
package com.zaldator.web.config;

import com.zaldator.core.share.meta.search.StParameter;

import java.io.Serializable;

/**
 * A lookup started from a field: the lookup type it searches, the field (from) and the table and
 * row it fills (source, rowIndex), and its search parameter.
 */
public class LookupAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private String lookupType;
    private final String source;
    private final String from;
    private final int rowIndex;
    /**
     * Because this field is transient, getParam may return null once the object has been
     * serialized and read back.
     */
    private final transient StParameter param;

    public LookupAction(String lookupType, String source, String from, int rowIndex, StParameter param) {
        this.lookupType = lookupType;
        this.source = source;
        this.from = from;
        this.rowIndex = rowIndex;
        this.param = param;
    }

    public String getLookupType() {
        return lookupType;
    }

    /**
     * Setting lookupType also updates the parameter's search, so the two do not drift apart.
     */
    public void setLookupType(String lookupType) {
        this.lookupType = lookupType;
        if (param != null) {
            param.setStSearch(lookupType);
        }
    }

    public String getSource() {
        return source;
    }

    public String getFrom() {
        return from;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public StParameter getParam() {
        return param;
    }

    /**
     * The beId, srcTable and srcColumn setters only forward to the parameter and keep no copy
     * here, so with a null parameter they do nothing.
     */
    public void setBeId(long beId) {
        if (param != null) {
            param.setBeId(beId);
        }
    }

    public void setSrcTable(String srcTable) {
        if (param != null) {
            param.setSrcTable(srcTable);
        }
    }

    public void setSrcColumn(String srcColumn) {
        if (param != null) {
            param.setSrcColumn(srcColumn);
        }
    }
}
