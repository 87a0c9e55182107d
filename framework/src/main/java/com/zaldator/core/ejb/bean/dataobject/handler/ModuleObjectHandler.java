/*
 * Carries a module's records as shared objects and installs them on the receiving side. genDsEntry
 * stores the dto as JSON, and restoreDsDto parses that JSON back into getDtoClass.
 * checkCodeMapping gathers the values held in lookup columns so they can be mapped to the
 * installing side's own records. install hands the records to DsBaseHandler.installEntities, and
 * handlerInstallMsg turns the resulting messages into the import's outcome. The defaults are
 * fixed: the module name is empty, and the name, search type and menu code all repeat it.
 */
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
import com.zaldator.core.share.meta.pattern.LookupPattern;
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

    /**
     * Columns marked as system or as skipping lookup are left out of the mapping that
     * checkCodeMapping builds.
     */
    protected boolean skipCodeMappingLookupCol(DdTable ddTable, DdColumn col) {
        return col.isSys() || col.isSkipLookup();
    }

    public DataObjectBaseDto restoreDsDto(DsEntryObject entryObj) {
        // A missing or empty entry gives null instead of reaching the JSON parser.
        if (entryObj == null || entryObj.getValue() == null || entryObj.getValue().isEmpty()) {
            return null;
        }
        return JSON.parseObject(entryObj.getValue(), getDtoClass());
    }

    /**
     * The result maps table name to column name to the distinct values in the order they were
     * first seen. For example, rows holding 12, 15 and 12 in one lookup column give {table:
     * {column: [12, 15]}}.
     */
    public Map<String,Map<String,Set<String>>> checkCodeMapping(long beId, DataObjectBaseDto importDto, DataShareObjectDto dsDto) {
        // the lookup columns of the records' tables, with the values they hold, that the installing side maps to its own
        Map<String,Map<String,Set<String>>> mapping = new LinkedHashMap<>();
        for (SqlEntity entity : importDto.getEntitys().values()) {
            List<SqlTable> tables = new ArrayList<>(entity.getSubDatas().values());
            // The main table goes first, so its columns head the mapping. A null main table is
            // skipped by the check below.
            tables.add(0, entity.getMainData());
            for (SqlTable table : tables) {
                // Tables without a data dictionary entry are skipped.
                DdTable dd = table == null ? null : CawGlobal.getDDTable(table.getName());
                if (dd == null) {
                    continue;
                }
                for (DdColumn col : dd.getColumn().values()) {
                    if (!(CawGlobal.getPattern(col.getDefPattern()) instanceof LookupPattern) || !table.isFieldExist(col.getName())
                            || skipCodeMappingLookupCol(dd, col)) {
                        continue;
                    }
                    // Rows are numbered from 1 to size().
                    for (int row = 1; row <= table.size(); row++) {
                        String value = table.getString(row, col.getName());
                        // Null, empty and "0" values are skipped, since 0 is the id the lookups
                        // here use for no record.
                        if (value != null && !value.isEmpty() && !"0".equals(value)) {
                            // Values of the same table found in several entities merge into one
                            // set.
                            mapping.computeIfAbsent(dd.getName(), k -> new LinkedHashMap<>())
                                    .computeIfAbsent(col.getName(), k -> new LinkedHashSet<>()).add(value);
                        }
                    }
                }
            }
        }
        return mapping;
    }

    public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
        // The module type always comes from getModuleName, and the JSON text is copied from the
        // shared dto.
        dto.setModuleType(getModuleName());
        dto.setJsonStr(dsDto.getJsonStr());
    }

    public Map<Long,CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList, Map<String,Map<Long,Long>> depMapping, Object detail) {
        // Each record that saves successfully is added to depMapping under the module type, keyed
        // by its shared id and giving its new id.
        return DsBaseHandler.installEntities(beId, dsDto, insList, depMapping);
    }

    public DsEntryObject genDsEntry(DataObjectBaseDto dto) {
        DsEntryObject entry = new DsEntryObject();
        // The whole dto is serialized, and restoreDsDto reverses this.
        entry.setValue(JSON.toJSONString(dto));
        return entry;
    }

    public String getMess() {
        return CawGlobal.getMess(getModuleName());
    }

    public boolean handlerInstallMsg(Map<Long,CheckMsg> insInfo, ObjectImportDto importDto, Object detail) {
        // true when every record installed; the import's info tells the first that did not
        for (CheckMsg msg : insInfo.values()) {
            // Checking stops at the first failing message in the map's iteration order. An empty
            // map counts as success.
            if (!msg.isPass()) {
                importDto.setSuccess(false);
                importDto.setInstallInfo(msg.getInfo_desc());
                return false;
            }
        }
        importDto.setSuccess(true);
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

    /**
     * restoreDsDto parses the JSON into this class.
     */
    public Class<? extends DataObjectBaseDto> getDtoClass() {
        return DataObjectBaseDto.class;
    }
}
