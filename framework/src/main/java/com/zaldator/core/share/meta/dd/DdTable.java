package com.zaldator.core.share.meta.dd;

import java.util.Map;
import java.util.Set;

public class DdTable {

    public Map<String, DdFk> getFk() {
        throw new UnsupportedOperationException();
    }

    public void setName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Map<String, RefFk> getRefFk() {
        throw new UnsupportedOperationException();
    }

    public void setMess(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getPk() {
        throw new UnsupportedOperationException();
    }

    public String getMess() {
        throw new UnsupportedOperationException();
    }

    public Set<String> getColKeys() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public void setSupportUdf(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setVirtual(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isVirtual() {
        throw new UnsupportedOperationException();
    }

    public boolean isOnlyInMain() {
        throw new UnsupportedOperationException();
    }

    public Map<String,DdColumn> getColumn() {
        throw new UnsupportedOperationException();
    }

    public boolean isFkColumn(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void addColumn(DdColumn arg0, boolean arg1) {
        throw new UnsupportedOperationException();
    }
}
