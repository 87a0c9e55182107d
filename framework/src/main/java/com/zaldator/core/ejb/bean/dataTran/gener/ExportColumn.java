package com.zaldator.core.ejb.bean.dataTran.gener;

import com.zaldator.core.share.meta.dd.DdColumn;

/** A column of an exported sheet: its name and its definition. */
public class ExportColumn {

    private final String colName;
    private final DdColumn col;

    public ExportColumn(String colName, DdColumn col) {
        this.colName = colName;
        this.col = col;
    }

    public String getColName() {
        return colName;
    }

    public DdColumn getCol() {
        return col;
    }
}
