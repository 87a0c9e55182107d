package com.zaldator.core.share.dataobject.dto;

import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.search.StLookupDto;

import java.util.List;
import java.util.Map;

public class DataObjectBaseDto {

    public Map<Long,SqlEntity> getEntitys() {
        throw new UnsupportedOperationException();
    }

    public boolean isUserSelectd() {
        throw new UnsupportedOperationException();
    }

    public void setJsonStr(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Map<String,List<StLookupDto>> getCodeMappingLookupField() {
        throw new UnsupportedOperationException();
    }

    public Map<String,List<StLookupDto>> getSysAddDependce() {
        throw new UnsupportedOperationException();
    }

    public Map<Long,DsExportDto> getKeys() {
        throw new UnsupportedOperationException();
    }

    public String getJsonStr() {
        throw new UnsupportedOperationException();
    }
}
