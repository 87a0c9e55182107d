package com.zaldator.core.share.data.group;

import com.zaldator.core.share.data.SqlClassType;

public class CalcField {

    public void setCalcField(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setCalcType(GroupType arg0) {
        throw new UnsupportedOperationException();
    }

    public void setFieldType(SqlClassType arg0) {
        throw new UnsupportedOperationException();
    }

    public void setFieldName(String arg0) {
        throw new UnsupportedOperationException();
    }
}
