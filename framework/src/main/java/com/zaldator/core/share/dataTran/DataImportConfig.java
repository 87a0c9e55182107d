package com.zaldator.core.share.dataTran;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The settings of a data import: the business entity, whether existing records are updated, and the parameters of its steps. */
public class DataImportConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private long beId;
    private boolean updateExist;
    private Map<String, Object> paramMap = new HashMap<>();

    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

    public boolean isUpdateExist() {
        return updateExist;
    }

    public void setUpdateExist(boolean updateExist) {
        this.updateExist = updateExist;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

}
