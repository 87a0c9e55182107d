package com.zaldator.bean.util;

import com.zaldator.core.share.data.SqlTable;

public class SqlTableDataUtil {

    public static void save(String arg0, SqlTable arg1) {
        throw new UnsupportedOperationException();
    }
}
