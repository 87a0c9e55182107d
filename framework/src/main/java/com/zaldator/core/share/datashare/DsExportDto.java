package com.zaldator.core.share.datashare;

import com.zaldator.core.share.meta.search.StLookupDto;

import java.util.List;
import java.util.Map;

public class DsExportDto {

    public DsExportDto(StLookupDto arg0) {
        throw new UnsupportedOperationException();
    }

    public Map<String,List<StLookupDto>> getDepends() {
        throw new UnsupportedOperationException();
    }

    public StLookupDto getKey() {
        throw new UnsupportedOperationException();
    }
}
