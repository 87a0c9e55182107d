package com.zaldator.core.ejb.bean.dataTran.gener;

import com.zaldator.core.share.meta.dd.DdColumn;

public class ExportColumn {

    public String getColName() {
        throw new UnsupportedOperationException();
    }

    public DdColumn getCol() {
        throw new UnsupportedOperationException();
    }
}
