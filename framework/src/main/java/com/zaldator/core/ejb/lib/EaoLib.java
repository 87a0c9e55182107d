package com.zaldator.core.ejb.lib;

import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;

public class EaoLib {

    public static String getInsertMirSql(Module arg0, long arg1, Object arg2, DdTable arg3) {
        throw new UnsupportedOperationException();
    }
}
