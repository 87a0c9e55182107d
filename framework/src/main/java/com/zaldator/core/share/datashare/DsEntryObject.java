package com.zaldator.core.share.datashare;

import java.util.List;

public class DsEntryObject {

    public List<DsEntryByte> getByteInfos() {
        throw new UnsupportedOperationException();
    }

    public void setByteInfos(List<DsEntryByte> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setValue(String arg0) {
        throw new UnsupportedOperationException();
    }
}
