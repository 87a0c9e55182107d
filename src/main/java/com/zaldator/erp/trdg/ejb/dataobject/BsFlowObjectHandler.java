/*
 * Exports and installs the bsFLowType configuration through data share. On export, fillupDto turns
 * a -1 key into every non-zero record of the module's main table for the business entity. It then
 * records the ids each entity uses in its customer, vendor, doc type, staff, department, virtual
 * department and bsflow tables as system-added dependencies, and empties every one of those tables
 * except bsflow. On install, those dependencies are matched by code to ids in the target entity.
 * resetDependce rewrites the main row's id lists, and bsflow rows are filtered by module and get a
 * remapped flowTypeId. handlerInstallMsg passes row "info" text to the import DTO when the parent
 * install check fails.
 */
package com.zaldator.erp.trdg.ejb.dataobject;

import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.dataobject.dto.ObjectImportDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.dataobject.ErpDataObjectLib;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BsFlowObjectHandler extends ModuleObjectHandler {

    @Override
    public String getName() {
        return "bsFLowType";
    }

    @Override
    public String getMenuCode() {
        return "bsFLowType";
    }

    @Override
    public String getModuleName() {
        return "bsFLowType";
    }

    @Override
    public String getMess() {
        return "ce01_core.bsFLowTypeConfig";
    }

    @Override
    public List<String> getInfoMessList() {
        return null;
    }

    @Override
    public boolean isUseBe() {
        return true;
    }

    @Override
    public boolean isSelectAll() {
        return true;
    }

    @Override
    public boolean isSelectRecord() {
        return true;
    }

    /**
     * Only when the parent reports failure and detail is a SqlTable, each row with a non-empty
     * "info" value is handed to setInstallInfo in row order; the parent's result is returned
     * unchanged.
     */
    @Override
    public boolean handlerInstallMsg(Map<Long, CheckMsg> insInfo, ObjectImportDto importDto, Object detail) {
        boolean ins_ok = super.handlerInstallMsg(insInfo, importDto, detail);
        if (!ins_ok) {
            if (detail instanceof SqlTable) {
                SqlTable sqlTable = (SqlTable) detail;
                for (int rec : sqlTable) {
                    if (!StringLib.isEmpty(sqlTable.getValueStr(rec, "info"))) {
                        importDto.setInstallInfo(sqlTable.getValueStr(rec, "info"));
                    }
                }
            }
        }
        return ins_ok;
    }

    /**
     * Each exported key loses its dependency on "bsFLowType", the same name this handler returns
     * as its module name.
     */
    @Override
    public DataObjectBaseDto restoreDsDto(DsEntryObject entryObj) {
        DataObjectBaseDto dto = super.restoreDsDto(entryObj);
        for (DsExportDto expDto : dto.getKeys().values()) {
            expDto.getDepends().remove("bsFLowType");
        }
        return dto;
    }

    /**
     * A column is skipped if the parent skips it, if it is beId in any table, or if it is one of
     * the listed table and id column pairs. For example ("flowtypecus", "cusId") is skipped, but
     * ("flowtypecus", "venId") is not. These are the ids fillupDto collects as system dependencies
     * and install remaps by code.
     */
    @Override
    protected boolean skipCodeMappingLookupCol(DdTable ddTable, DdColumn col) {
        boolean skip = super.skipCodeMappingLookupCol(ddTable, col);
        if (!skip) {
            if (!col.getName().equals("beId")) {
                if ("bsflow".equals(ddTable.getName()) && "flowTypeId".equals(col.getName())) {
                    return true;
                }
                if ("flowtypecus".equals(ddTable.getName()) &&
                        "cusId".equals(col.getName())) {
                    return true;
                }
                if ("flowtypeven".equals(ddTable.getName()) &&
                        "venId".equals(col.getName())) {
                    return true;
                }
                if ("flowtypedoctype".equals(ddTable.getName()) &&
                        "doctypeId".equals(col.getName())) {
                    return true;
                }
                if ("flowtypestaff".equals(ddTable.getName()) &&
                        "staffId".equals(col.getName())) {
                    return true;
                }
                if ("flowtypedept".equals(ddTable.getName()) &&
                        "cnDeptId".equals(col.getName())) {
                    return true;
                }
                if ("flowtypevirdept".equals(ddTable.getName()) &&
                        "virDeptId".equals(col.getName())) {
                    return true;
                }
            } else {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
        // With no keys there is nothing to export, and the parent fillupDto is not reached.
        if (dto.getKeys() == null || dto.getKeys().isEmpty()) {
            return;
        }
        //check module is or not exist
        Module module = CawGlobal.getModule(getModuleName());
        // If the module is not registered, the method returns before the parent fillupDto runs.
        if (module == null) {
            return;
        }
        // A -1 key stands for every record. It is replaced by one entry per row of the main table
        // with id != 0 for dsDto's beId, keyed by that row's id. If no rows match, the key map
        // ends up empty.
        if (dto.getKeys().containsKey(-1L)) {
            dto.getKeys().clear();
            SqlTable sourceTable = CawDs.getResult("select a.id, a.code, a.desc from " + module.getMainTable() +
                    " a where a.id != 0 and a.beId = " + dsDto.getBeId());

            if (sourceTable != null && sourceTable.size() > 0) {

                for (int rec : sourceTable) {
                    StLookupDto idDto = new StLookupDto();
                    idDto.setId(sourceTable.getLong(rec, "id"));
                    idDto.setCode(sourceTable.getValueStr(rec, "code"));
                    idDto.setDesc(sourceTable.getValueStr(rec, "desc"));
                    DsExportDto expDto = new DsExportDto(idDto);
                    dto.getKeys().put(idDto.getId(), expDto);
                }
            }
        }
        super.fillupDto(dto, dsDto);
        // Covers both an empty query result from the -1 expansion and keys the parent removed.
        if (dto.getKeys().isEmpty()) {
            return;
        }
        for (SqlEntity entity : dto.getEntitys().values()) {

            genSysDependce("cus", "cusId",
                    "flowtypecus", entity, dto);
            genSysDependce("ven", "venId",
                    "flowtypeven", entity, dto);
            genSysDependce("doctype", "doctypeId",
                    "flowtypedoctype", entity, dto);
            genSysDependce("staff", "staffId",
                    "flowtypestaff", entity, dto);
            genSysDependce("cnDept", "cnDeptId",
                    "flowtypedept", entity, dto);
            genSysDependce("core_virDept", "virDeptId",
                    "flowtypevirdept", entity, dto);
            // bsflow is passed clear=false because install keeps its rows and remaps flowTypeId
            // there; the other six tables are emptied once their ids are recorded.
            genSysDependce("bsFLowType", "flowTypeId",
                    "bsflow", entity, dto, false);
        }
    }

    /**
     * Convenience overload that clears the detail table after its ids are collected.
     */
    private void genSysDependce(String searchType, String searchFeild,
                                String tableName, SqlEntity entity,
                                DataObjectBaseDto dto) {
        genSysDependce(searchType, searchFeild, tableName, entity, dto, true);
    }

    /**
     * Appends to any list already stored for searchType, so ids gathered from several entities
     * accumulate under one key. Zero ids are skipped, and contains() uses StLookupDto equality to
     * avoid adding the same lookup twice. For example, two entities that both reference cus 5 add
     * one entry.
     */
    private void genSysDependce(String searchType, String searchFeild,
                                String tableName, SqlEntity entity,
                                DataObjectBaseDto dto, boolean clear) {
        List<StLookupDto> searchList = dto.getSysAddDependce().get(searchType);
        if (searchList == null) {
            searchList = new ArrayList<>();
        }
        SqlTable searchTable = entity.getData(tableName);
        for (int i : searchTable) {
            long searchId = searchTable.getLong(i, searchFeild);
            if (searchId != 0) {
                StLookupDto stLookupDto = StLookupLib.getDto(searchType, searchId);
                if (!searchList.contains(stLookupDto)) {
                    searchList.add(stLookupDto);
                }
            }
        }
        // The put is needed because a list created here for a new searchType is not yet in the
        // map.
        dto.getSysAddDependce().put(searchType, searchList);
        if (clear) {
            searchTable.clear();
        }
    }

    /**
     * Installation stops before any changes when the target entity has no global setting,
     * returning not-set messages built from insList. The dependency maps must be resolved before
     * the entity loop, which reads them.
     */
    @Override
    public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto,
                                       List<DsInstallDto> insList,
                                       Map<String, Map<Long, Long>> depMapping,
                                       Object detail) {

        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if (beFile == null || beFile.size() == 0) {
            return DataShareUtil.msgConfNotSet(insList);
        }

        Map<String, Map<Long, String>> stSearchIdCodeMap = new HashMap<>();
        Map<String, List<StLookupDto>> dtoMap = dsDto.getSysAddDependce();
        Map<String, Map<Long, Long>> stSearchIdIdMap = new HashMap<>();
        if (dtoMap != null && !dtoMap.isEmpty()) {
            // The result maps each search type to exported id → target id pairs.
            stSearchIdIdMap = ErpDataObjectLib.codeMatchCode(beId, dtoMap, stSearchIdCodeMap);
        }
        Map<Long, Long> bsflowMap = stSearchIdIdMap.get("bsFLowType");
        for (SqlEntity entity : dsDto.getEntitys().values()) {
            SqlTable mainTable = entity.getMainData();
            // Row 1 of the main table is assigned to the target entity, and its entity check and
            // entity list are reset.
            mainTable.setValue(1, "beId", beId);
            mainTable.setValue(1, "chkBe", false);
            mainTable.setValue(1, "beList", "");
            // The three arrays are index-aligned. For example, i = 0 remaps cusList through the
            // "cus" id map and sets chkCus from the result.
            String[] list = {"cus", "ven", "doctype", "staff", "cnDept", "core_virDept"};
            String[] list1 = {"chkCus", "chkVen", "chkDocType", "chkStaff", "chkDept", "chkVirDept"};
            String[] list2 = {"cusList", "venList", "docTypeList", "staffList", "deptList", "virDeptList"};
            for (int i = 0; i < list.length; i++) {
                resetDependce(mainTable, list1[i], list2[i], stSearchIdIdMap.get(list[i]));
            }
            SqlTable bsflow = entity.getData("bsflow");
            // condition() returns true for bsflow rows whose source or target module is not
            // registered. Rows that pass instead have flowTypeId remapped, and loadOtherFlowType
            // set to whether a match was found.
            ITableDelete delete = new TableDeleteAdapter(bsflow) {
                @Override
                public boolean condition() {
                    String srcModule = bsflow.getValueStr(srcRow, "srcModuleName");
                    String tarModule = bsflow.getValueStr(srcRow, "tarModuleName");
                    boolean status = CawGlobal.getModule(srcModule) == null
                            || CawGlobal.getModule(tarModule) == null;
                    if (!status) {
                        long flowTypeId = bsflow.getLong(srcRow, "flowTypeId");
                        // An exported flow type 12 mapped to 40 becomes 40 with loadOtherFlowType
                        // true; an unmatched id becomes 0 with loadOtherFlowType false.
                        if (bsflowMap.containsKey(flowTypeId)) {
                            flowTypeId = bsflowMap.get(flowTypeId);
                        } else {
                            flowTypeId = 0;
                        }
                        bsflow.setValue(srcRow, "flowTypeId",
                                flowTypeId);
                        bsflow.setValue(srcRow, "loadOtherFlowType",
                                flowTypeId != 0);
                    }
                    return status;
                }
            };
            delete.action();
            // Runs after action(), so it sees only the rows that remain.
            MacSqlTableLib.changeOrder(bsflow, "itemNo");

        }
        return super.install(beId, dsDto, insList, depMapping, detail);
    }

    /**
     * Parses the comma list in row 1, keeps only ids present in keyMap and writes their target ids
     * back, then sets the check flag true only if the result is non-empty. For example, "3,7,9"
     * with {3→30, 9→90} becomes "30,90" with the flag true. An empty list stays empty and the flag
     * becomes false.
     */
    public void resetDependce(SqlTable mainTable, String chkFieldName, String listFieldName, Map<Long, Long> keyMap) {
        String chkList = mainTable.getValueStr(1, listFieldName);
        if (!StringLib.isEmpty(chkList)) {
            String[] chkArray = chkList.split(",");
            chkList = "";
            for (String key : chkArray) {
                long keyId = ConvertLib.toLong(key);
                if (keyMap.containsKey(keyId)) {
                    if (!StringLib.isEmpty(chkList)) {
                        chkList += ",";
                    }
                    chkList += keyMap.get(keyId);
                }
            }
        }
        mainTable.setValue(1, chkFieldName, !StringLib.isEmpty(chkList));
        mainTable.setValue(1, listFieldName, chkList);
    }

    /**
     * Returns "" when depMapping is null or has no depMapKey. Otherwise it maps each
     * comma-separated id and drops unmatched ones, so "3,7" with {7→70} gives "70".
     */
    public String getDepMappStr(Map<String, Map<Long, Long>> depMapping,
                                String depMapKey, String listStr) {
        String retValue = "";
        if (depMapping != null && depMapping.containsKey(depMapKey)) {
            Map<Long, Long> depMap = depMapping.get(depMapKey);
            String[] lists = listStr.split(",");
            for (String id : lists) {
                if (depMap.containsKey(ConvertLib.toLong(id))) {
                    retValue += (retValue.isEmpty() ? "" : ",") + depMap.get(ConvertLib.toLong(id));
                }
            }
        }
        return retValue;
    }
}
