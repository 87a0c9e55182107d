package com.zaldator.core.share.dataobject.dto;

import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.search.StLookupDto;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The records of a module being exported or installed as a data object: their keys (chosen records) with what they depend on, the entities, the lookup values they need added or mapped by code, and the exporter's settings as JSON. */
public class DataObjectBaseDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String moduleType = "";
    private String jsonStr = "";
    private boolean userSelectd;
    private boolean allowModifyCode;
    private Map<Long, DsExportDto> keys = new LinkedHashMap<>();
    private Map<Long, SqlEntity> entitys = new LinkedHashMap<>();
    private Map<String, List<StLookupDto>> sysAddDependce = new LinkedHashMap<>();
    private Map<String, List<StLookupDto>> codeMappingLookupField = new LinkedHashMap<>();

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    public boolean isUserSelectd() {
        return userSelectd;
    }

    public void setUserSelectd(boolean userSelectd) {
        this.userSelectd = userSelectd;
    }

    public boolean isAllowModifyCode() {
        return allowModifyCode;
    }

    public void setAllowModifyCode(boolean allowModifyCode) {
        this.allowModifyCode = allowModifyCode;
    }

    public Map<Long, DsExportDto> getKeys() {
        return keys;
    }

    public void setKeys(Map<Long, DsExportDto> keys) {
        this.keys = keys;
    }

    public Map<Long, SqlEntity> getEntitys() {
        return entitys;
    }

    public void setEntitys(Map<Long, SqlEntity> entitys) {
        this.entitys = entitys;
    }

    public Map<String, List<StLookupDto>> getSysAddDependce() {
        return sysAddDependce;
    }

    public void setSysAddDependce(Map<String, List<StLookupDto>> sysAddDependce) {
        this.sysAddDependce = sysAddDependce;
    }

    public Map<String, List<StLookupDto>> getCodeMappingLookupField() {
        return codeMappingLookupField;
    }

    public void setCodeMappingLookupField(Map<String, List<StLookupDto>> codeMappingLookupField) {
        this.codeMappingLookupField = codeMappingLookupField;
    }

}
