package com.zaldator.erp.trdg.share.meta.originsetting;

import java.util.Map;

public class ModuleOrigin {

    public void setDisplay(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setDefValue(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Map<String,OriginOption> getOptions() {
        throw new UnsupportedOperationException();
    }

    public String getModule() {
        throw new UnsupportedOperationException();
    }

    public boolean isDisplay() {
        throw new UnsupportedOperationException();
    }

    public String getDefValue() {
        throw new UnsupportedOperationException();
    }

    public void setModule(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void addOption(OriginOption arg0) {
        throw new UnsupportedOperationException();
    }
}
