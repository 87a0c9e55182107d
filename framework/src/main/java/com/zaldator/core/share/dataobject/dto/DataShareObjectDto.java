/*
 * Carries one module's shared records as a JSON string, tagged with the id of the business entity
 * they come from; it only holds the values and has no logic.
 */
package com.zaldator.core.share.dataobject.dto;

import java.io.Serializable;

/** A module's records shared from one business entity. */
public class DataShareObjectDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private long beId;
    /**
     * Both strings start empty, so the getters return "" rather than null until a setter passes
     * null.
     */
    private String moduleName = "";
    private String jsonStr = "";

    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

}
