package com.zaldator.core.share.entity;

public class EntityCacheInfo {

    public void setEntityStr(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getEntityStr() {
        throw new UnsupportedOperationException();
    }

    public void setModule(String arg0) {
        throw new UnsupportedOperationException();
    }
}
