/*
 * Plain holder for one entry of a search's filter fields, which is either a field or a folder that
 * groups fields.
 */
package com.zaldator.core.share.meta.search;

import java.io.Serializable;

/** A field offered as a filter condition: its path, the folder it sits in, its label and pattern. */
public class SearchField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    /**
     * parentKey, mess and pattern start empty, while key stays null until set.
     */
    private String parentKey = "";
    private String mess = "";
    private String pattern = "";
    /**
     * A folder entry groups the fields whose parentKey names it.
     */
    private boolean folder;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

}
