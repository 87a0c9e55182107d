/*
 * Groups a search layout's columns, orderings and fixed conditions as three lists, each starting
 * empty.
 */
package com.zaldator.core.share.meta.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A layout of a search result: its columns, its ordering and its fixed conditions. */
public class Format implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FormatCol> cols = new ArrayList<>();
    private List<FormatSort> sorts = new ArrayList<>();
    private List<FormatCond> conds = new ArrayList<>();

    public List<FormatCol> getCols() {
        return cols;
    }

    /**
     * Stores the given list itself, so later changes to that list show through this format.
     * Passing null makes getCols return null; the other two setters behave the same way.
     */
    public void setCols(List<FormatCol> cols) {
        this.cols = cols;
    }

    public List<FormatSort> getSorts() {
        return sorts;
    }

    public void setSorts(List<FormatSort> sorts) {
        this.sorts = sorts;
    }

    public List<FormatCond> getConds() {
        return conds;
    }

    public void setConds(List<FormatCond> conds) {
        this.conds = conds;
    }

}
