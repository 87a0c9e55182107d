/*
 * Holds one lookup record; StLookupLib.getSearchDto fills it from a result row, keyed by id, and
 * caches it per search and id.
 */
package com.zaldator.core.share.meta.search;

import java.io.Serializable;

/** One record as a lookup shows it: id, code and description. */
public class StLookupDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    /**
     * Code and desc start empty, so a new instance, as getDto returns for id 0, holds no null
     * text.
     */
    private String code = "";
    private String desc = "";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

}
