/*
 * Holds the list of fields a search offers for filtering, starting empty.
 */
package com.zaldator.core.share.meta.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The fields a search can be filtered on. */
public class SearchFormatSrc implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<SearchField> condFields = new ArrayList<>();

    public List<SearchField> getCondFields() {
        return condFields;
    }

    /**
     * Keeps the given list itself rather than a copy, and null makes getCondFields return null.
     */
    public void setCondFields(List<SearchField> condFields) {
        this.condFields = condFields;
    }

}
