package com.zaldator.core.ejb.eao.curd;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public class StUpdateParam {

    public void setData(SqlTable arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTableName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setFields(List<String> arg0) {
        throw new UnsupportedOperationException();
    }
}
