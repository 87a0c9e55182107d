package com.zaldator.core.ejb.checker;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;

public class ModuleCheckerUtil {

    public static CheckMsg checkEmptyTable(SqlTable arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static CheckMsg checkDupTableField(Module arg0, SqlTable arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }
}
