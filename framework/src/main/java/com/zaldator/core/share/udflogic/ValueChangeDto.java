package com.zaldator.core.share.udflogic;

import java.util.List;

public class ValueChangeDto {

    public void setTableName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setChangeInWeb(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setRowList(List<Integer> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setColumnName(String arg0) {
        throw new UnsupportedOperationException();
    }
}
