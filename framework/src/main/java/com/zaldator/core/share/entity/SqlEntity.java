package com.zaldator.core.share.entity;

import com.zaldator.core.share.data.SqlTable;

import java.util.Map;

public class SqlEntity {

    public void setMainData(SqlTable arg0) {
        throw new UnsupportedOperationException();
    }

    public String getModuleType() {
        throw new UnsupportedOperationException();
    }

    public void setModuleType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Map<String,SqlTable> getSubDatas() {
        throw new UnsupportedOperationException();
    }

    public void setSubDatas(Map<String,SqlTable> arg0) {
        throw new UnsupportedOperationException();
    }

    public String getMainTableName() {
        throw new UnsupportedOperationException();
    }

    public SqlTable getMainData() {
        throw new UnsupportedOperationException();
    }

    public SqlTable getData(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMainTableName(String arg0) {
        throw new UnsupportedOperationException();
    }
}
