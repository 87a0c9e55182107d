package com.zaldator.core.share.dataTran;

import java.util.Map;

public class DataImportConfig {

    public Map<String, Object> getParamMap() {
        throw new UnsupportedOperationException();
    }
}
