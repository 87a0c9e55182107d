package com.zaldator.core.share.dataTran;

import com.zaldator.core.share.meta.dd.DdColumn;

import java.util.List;
import java.util.Map;

public class DataExportConfig {

    public Map<String,List<DdColumn>> getExtraColumns() {
        throw new UnsupportedOperationException();
    }

    public long getBeId() {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> getParamMap() {
        throw new UnsupportedOperationException();
    }
}
