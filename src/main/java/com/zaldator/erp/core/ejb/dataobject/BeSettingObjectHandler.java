/*
 * Base handler for data-share modules that keep one record per business entity. On export, the key
 * set is narrowed to the single record joined to the chosen entity's dept. beId is left out of
 * code-mapping lookups and dropped from restored key dependencies. For install, helpers let
 * subclasses reuse the existing record and relabel keys with the target dept.
 */
package com.zaldator.erp.core.ejb.dataobject;

import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.dataobject.dto.ObjectImportDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacEJBLib;

import java.util.List;
import java.util.Map;

public abstract class BeSettingObjectHandler extends ModuleObjectHandler {

    public boolean isUseBe() {
        return true;
    }

    public boolean isSelectAll() {
        return true;
    }

    @Override
    public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
        // Only acts when the user made a selection and keys exist; otherwise the DTO is left
        // untouched and the base fillup does not run.
        if (!dto.isUserSelectd()) {
            return;
        }
        if (dto.getKeys() == null || dto.getKeys().isEmpty()) {
            return;
        }

        Module module = CawGlobal.getModule(getModuleName());
        if (module == null) {
            return;
        }

        // The keys are cleared first. If the joined query returns zero rows or several rows, the
        // base fillup runs with an empty key set. Example: beId 5 with one row (id 40) gives a
        // single key 40.
        dto.getKeys().clear();
        SqlTable sourceTable = CawDs.getResult("select a.id, b.code, b.desc from " + module.getMainTable() + " a, dept b where a.id != 0 and a.beId = b.id and a.beId = " + dsDto.getBeId());
        if (sourceTable == null || sourceTable.size() != 1) {
            super.fillupDto(dto, dsDto);
            return;
        }

        StLookupDto idDto = new StLookupDto();
        idDto.setId(sourceTable.getLong(1, "id"));
        idDto.setCode(sourceTable.getValueStr(1, "code"));
        idDto.setDesc(sourceTable.getValueStr(1, "desc"));

        DsExportDto expDto = new DsExportDto(idDto);
        dto.getKeys().put(idDto.getId(), expDto);

        super.fillupDto(dto, dsDto);
    }

    /**
     * Reads srcId from row 1 of the detail table and looks up its message. With no message it
     * returns true and leaves importDto unchanged; otherwise it copies the message's description
     * and pass flag.
     */
    public boolean handlerInstallMsg(Map<Long, CheckMsg> insInfo, ObjectImportDto importDto, Object detail) {
        if (insInfo == null) {
            return false;
        }
        if (!(detail instanceof SqlTable)) {
            return false;
        }

        boolean ins_ok = true;
        SqlTable sqlTable = (SqlTable) detail;
        long id = sqlTable.getLong(1, "srcId");
        CheckMsg msg = insInfo.get(id);
        if (msg != null) {
            importDto.setInstallInfo(msg.getInfo_desc());
            importDto.setSuccess(msg.isPass());
            ins_ok = msg.isPass();
        }

        return ins_ok;
    }

    @Override
    protected boolean skipCodeMappingLookupCol(DdTable ddTable, DdColumn col) {
        boolean skip = super.skipCodeMappingLookupCol(ddTable, col);
        // beId columns are skipped in addition to whatever the base class already skips.
        if (skip || col.getName().equals("beId")) {
            return true;
        }

        return false;
    }

    @Override
    public DataObjectBaseDto restoreDsDto(DsEntryObject entryObj) {
        DataObjectBaseDto dto = super.restoreDsDto(entryObj);
        for (DsExportDto expDto : dto.getKeys().values()) {
            // Removes the beId dependency from every restored key, matching the mapping skip
            // above.
            expDto.getDepends().remove("beId");
        }
        return dto;
    }

    /**
     * Uses the first row for beId with id != 0. Its id, iRev, createUid and createDate are copied
     * onto new main row 1. When the install list has exactly one entry, its entityId is set to
     * that id. When no row exists, nothing changes.
     */
    public void setOldBeRecordField(long beId, String moduleName, SqlEntity newEntity, List<DsInstallDto> insList) {
        String mainTableName = CawGlobal.getModule(moduleName).getMainTable();
        SqlTable oldMainTable = CawDs.getSqlResult("select * from " + mainTableName + " where beId = " + beId + " and id != 0");

        if (oldMainTable == null || oldMainTable.size() <= 0) {
            return;
        }

        SqlTable newMainTable = newEntity.getMainData();
        newMainTable.setLong(1, "id", oldMainTable.getLong(1, "id"));
        newMainTable.setInteger(1, "iRev", oldMainTable.getInteger(1, "iRev"));
        newMainTable.setLong(1, "createUid", oldMainTable.getLong(1, "createUid"));
        newMainTable.setObject(1, "createDate", oldMainTable.getObject(1, "createDate"));

        if (insList != null && insList.size() == 1) {
            insList.get(0).setEntityId(oldMainTable.getLong(1, "id"));
        }
    }

    /**
     * Looks up the dept record whose id is beId. Its code and description are written onto every
     * export key; if no dept is found, the keys keep their values.
     */
    public void resetDeptCode(long beId, DataObjectBaseDto dsDto) {
        SqlTable deptInfo = MacEJBLib.getMacSearchEJB().searchData(beId, "dept", beId, false);
        if (deptInfo == null || deptInfo.size() <=0 ) {
            return;
        }

        for (DsExportDto expDto : dsDto.getKeys().values()) {
            expDto.getKey().setCode(deptInfo.getValueStr(1, "code"));
            expDto.getKey().setDesc(deptInfo.getValueStr(1, "desc"));
        }
    }
}
