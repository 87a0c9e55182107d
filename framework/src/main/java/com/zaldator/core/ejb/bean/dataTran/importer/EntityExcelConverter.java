package com.zaldator.core.ejb.bean.dataTran.importer;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lang.enums.FieldDataType;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;

public class EntityExcelConverter {

    protected Object convertValue(DdTable arg0, DdColumn arg1, FieldDataType arg2, Object arg3, SqlEntity arg4, String arg5, int arg6, int arg7) {
        throw new UnsupportedOperationException();
    }
}
