package com.zaldator.core.share.datashare;

import com.zaldator.core.share.entity.SqlEntity;

import java.util.Map;

public class DsBaseDto {

    public Map<Long,SqlEntity> getEntitys() {
        throw new UnsupportedOperationException();
    }

    public String getModuleType() {
        throw new UnsupportedOperationException();
    }

    public boolean isUserSelectd() {
        throw new UnsupportedOperationException();
    }

    public boolean isAllowModifyCode() {
        throw new UnsupportedOperationException();
    }

    public Map<Long,DsExportDto> getKeys() {
        throw new UnsupportedOperationException();
    }
}
