package com.zaldator.core.share.meta.search;

import com.zaldator.core.share.data.SqlTable;
import java.io.Serializable;

/** The rows a lookup found and, when counted, how many rows match in all. */
public class SearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private SqlTable resultTable;
    private int totalRows;

    public SqlTable getResultTable() {
        return resultTable;
    }

    public void setResultTable(SqlTable resultTable) {
        this.resultTable = resultTable;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

}
