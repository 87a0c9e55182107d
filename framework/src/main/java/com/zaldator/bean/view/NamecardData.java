package com.zaldator.bean.view;

/**
 * View data of a namecard: the record (lookup type and id) it shows.
 */
public class NamecardData extends ViewData {

    private static final long serialVersionUID = 1L;

    private long id;
    private String lookupType = "";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLookupType() {
        return lookupType;
    }

    public void setLookupType(String lookupType) {
        this.lookupType = lookupType == null ? "" : lookupType;
    }
}
