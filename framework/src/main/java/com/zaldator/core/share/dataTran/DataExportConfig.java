/*
 * Carries the export settings as a serializable bean; its two maps start empty and the getters
 * hand them out directly, so callers may fill them in place or swap them through the setters.
 */
package com.zaldator.core.share.dataTran;

import com.zaldator.core.share.meta.dd.DdColumn;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The settings of a data export: the business entity, the extra columns per table and the parameters of its steps. */
public class DataExportConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until setBeId is called.
     */
    private long beId;
    private Map<String, List<DdColumn>> extraColumns = new HashMap<>();
    private Map<String, Object> paramMap = new HashMap<>();

    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

    public Map<String, List<DdColumn>> getExtraColumns() {
        return extraColumns;
    }

    public void setExtraColumns(Map<String, List<DdColumn>> extraColumns) {
        this.extraColumns = extraColumns;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    /**
     * Replaces the map outright; passing null here makes getParamMap return null.
     */
    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

}
