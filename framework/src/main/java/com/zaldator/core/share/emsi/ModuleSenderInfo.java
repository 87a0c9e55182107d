package com.zaldator.core.share.emsi;

import java.util.Collection;

public class ModuleSenderInfo {

    public Collection<Long> getIdlsit() {
        throw new UnsupportedOperationException();
    }

    public void setSenderKey(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setEntityId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public void setProviderCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setFrom(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setModule(String arg0) {
        throw new UnsupportedOperationException();
    }
}
