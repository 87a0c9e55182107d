package com.zaldator.core.share.data;

import java.util.List;

public class TableGroupSelectAdapter {

    public int srcRow;

    public SqlTable src;

    public List<String> groupFields;

    public TableGroupSelectAdapter(SqlTable arg0) {
        throw new UnsupportedOperationException();
    }

    public void adjustResultStru(SqlTable arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean having(SqlTable arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public boolean useUserGroup() {
        throw new UnsupportedOperationException();
    }

    public void setGroupFields(List<String> arg0) {
        throw new UnsupportedOperationException();
    }

    public String getGroupbyStr() {
        throw new UnsupportedOperationException();
    }

    public void groupReuslt(SqlTable arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public boolean condition() {
        throw new UnsupportedOperationException();
    }

    public SqlTable action() {
        throw new UnsupportedOperationException();
    }
}
