package com.zaldator.core.share.dataTran;

import java.util.List;

public class DataImportConfig {

    public List getParamMap() {
        throw new UnsupportedOperationException();
    }
}
