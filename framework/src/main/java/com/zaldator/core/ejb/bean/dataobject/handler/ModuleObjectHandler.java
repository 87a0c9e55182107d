package com.zaldator.core.ejb.bean.dataobject.handler;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.bean.datashare.DsBaseHandler;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.dataobject.dto.ObjectImportDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.server.CawGlobal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A module's records as shared objects: they travel as the JSON of their dto, their lookup columns are
 * mapped to the installing side's codes, and installing saves them through the module.
 */
public class ModuleObjectHandler {

    public String getModuleName() {
        return "";
    }

    public String getSearchType() {
        return getModuleName();
    }

    protected boolean skipCodeMappingLookupCol(DdTable arg0, DdColumn arg1) {
        return arg1.isSys() || arg1.isSkipLookup();
    }

    public DataObjectBaseDto restoreDsDto(DsEntryObject arg0) {
        if (arg0 == null || arg0.getValue() == null || arg0.getValue().isEmpty()) {
            return null;
        }
        return JSON.parseObject(arg0.getValue(), getDtoClass());
    }

    public Map<String,Map<String,Set<String>>> checkCodeMapping(long arg0, DataObjectBaseDto arg1, DataShareObjectDto arg2) {
        // the lookup columns of the records' tables, with the values they hold, that the installing side maps to its own
        Map<String,Map<String,Set<String>>> mapping = new LinkedHashMap<>();
        for (SqlEntity entity : arg1.getEntitys().values()) {
            List<SqlTable> tables = new ArrayList<>(entity.getSubDatas().values());
            tables.add(0, entity.getMainData());
            for (SqlTable table : tables) {
                DdTable dd = table == null ? null : CawGlobal.getDDTable(table.getName());
                if (dd == null) {
                    continue;
                }
                for (DdColumn col : dd.getColumn().values()) {
                    if (col.getDefPattern() == null || col.getDefPattern().isEmpty() || !table.isFieldExist(col.getName())
                            || skipCodeMappingLookupCol(dd, col)) {
                        continue;
                    }
                    for (int row = 1; row <= table.size(); row++) {
                        String value = table.getString(row, col.getName());
                        if (value != null && !value.isEmpty() && !"0".equals(value)) {
                            mapping.computeIfAbsent(dd.getName(), k -> new LinkedHashMap<>())
                                    .computeIfAbsent(col.getName(), k -> new LinkedHashSet<>()).add(value);
                        }
                    }
                }
            }
        }
        return mapping;
    }

    public void fillupDto(DataObjectBaseDto arg0, DataShareObjectDto arg1) {
        arg0.setModuleType(getModuleName());
        arg0.setJsonStr(arg1.getJsonStr());
    }

    public Map<Long,CheckMsg> install(long arg0, DataObjectBaseDto arg1, List<DsInstallDto> arg2, Map<String,Map<Long,Long>> arg3, Object arg4) {
        return DsBaseHandler.installEntities(arg0, arg1, arg2, arg3);
    }

    public DsEntryObject genDsEntry(DataObjectBaseDto arg0) {
        DsEntryObject entry = new DsEntryObject();
        entry.setValue(JSON.toJSONString(arg0));
        return entry;
    }

    public String getMess() {
        return CawGlobal.getMess(getModuleName());
    }

    public boolean handlerInstallMsg(Map<Long,CheckMsg> arg0, ObjectImportDto arg1, Object arg2) {
        // true when every record installed; the import's info tells the first that did not
        for (CheckMsg msg : arg0.values()) {
            if (!msg.isPass()) {
                arg1.setSuccess(false);
                arg1.setInstallInfo(msg.getInfo_desc());
                return false;
            }
        }
        arg1.setSuccess(true);
        return true;
    }

    public boolean isSelectRecord() {
        return true;
    }

    public String getName() {
        return getModuleName();
    }

    public boolean isUseBe() {
        return false;
    }

    public String getMenuCode() {
        return getModuleName();
    }

    public List<String> getInfoMessList() {
        return new ArrayList<>();
    }

    public boolean isSelectAll() {
        return false;
    }

    public Class<? extends DataObjectBaseDto> getDtoClass() {
        return DataObjectBaseDto.class;
    }
}
