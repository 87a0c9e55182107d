package com.zaldator.core.server.cluster;

import com.zaldator.core.share.meta.module.Module;

import java.util.List;
import java.util.Map;

public class CawClusterCacheDto {

    public void setCacheClass(Class<Module> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Map getCacheMap() {
        throw new UnsupportedOperationException();
    }

    public List getDeleteKeys() {
        throw new UnsupportedOperationException();
    }
}
