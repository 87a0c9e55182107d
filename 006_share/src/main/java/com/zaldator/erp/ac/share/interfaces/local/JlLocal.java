package com.zaldator.erp.ac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface JlLocal {

    List<SqlTable> getAccInfo(long arg0, long arg1, String arg2);

    default SqlTable getJlCodeDupTable(long arg0, String arg1, Long arg2, String arg3, String[] arg4) {
        throw new UnsupportedOperationException();
    }
}
