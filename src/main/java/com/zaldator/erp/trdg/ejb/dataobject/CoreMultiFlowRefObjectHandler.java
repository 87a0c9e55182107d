/*
 * Exports and installs multi-flow reference records, which link source and target lookup ids
 * between two entities. On export, fillupDto can expand a -1 key into every record of the module,
 * lets the superclass fill the entities, then records each referenced srcId/tarId lookup under a
 * search type from getSettingModule and stores the current AI lookup-type map in the dto's JSON.
 * checkCodeMapping uses that dependency list to report codes that cannot be found in the mapped
 * source or target entity. install rejects records whose entities lack the multi-flow setting, or
 * whose AI lookup types differ from the exported ones, remaps srcId/tarId to new ids, and passes
 * only the remaining records to the superclass install.
 */
package com.zaldator.erp.trdg.ejb.dataobject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.dataobject.ErpDataObjectLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class CoreMultiFlowRefObjectHandler extends ModuleObjectHandler {
    @Override
    public String getName() {
        return "coreMultiFlowRef";
    }

    @Override
    public String getMenuCode() {
        return "coreMultiFlowRef";
    }

    @Override
    public String getModuleName() {
        return "coreMultiFlowRef";
    }

    @Override
    public String getMess() {
        return "ce01_core.multiFlowRef";
    }

    @Override
    public String getSearchType() {
        return "coreMultiFlowRefCond";
    }

    @Override
    public List<String> getInfoMessList() {
        return null;
    }

    @Override
    public boolean isUseBe() {
        return false;
    }

    @Override
    public boolean isSelectAll() {
        return false;
    }

    @Override
    public boolean isSelectRecord() {
        return true;
    }

    @Override
    public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
        Module curModule = CawGlobal.getModule(this.getModuleName());
        if (curModule == null) {
            return;
        }

        // A key of -1 asks for all records. The keys are cleared and rebuilt from the module's
        // main table, skipping id 0 and keeping only rows whose ce01Module equals the module name.
        // Each key gets its code as both code and description.
        if (dto.getKeys().containsKey(Long.valueOf(-1))) {
            dto.getKeys().clear();
            SqlTable sourceTable = CawDs.getResult("select a.id, a.code from " + curModule.getMainTable() + " a where a.id != 0 " +
                    " and a.ce01Module = '" + this.getModuleName() + "'");
            if (sourceTable != null && sourceTable.size() > 0) {
                for (int rec : sourceTable) {
                    StLookupDto idDto = new StLookupDto();
                    idDto.setId(sourceTable.getLong(rec,"id"));
                    idDto.setCode(sourceTable.getValueStr(rec, "code"));
                    idDto.setDesc(sourceTable.getValueStr(rec, "code"));

                    DsExportDto expDto = new DsExportDto(idDto);
                    dto.getKeys().put(idDto.getId(), expDto);
                }
            }
        }

        // The superclass runs after the keys are replaced, so it fills entities for the expanded
        // key set.
        super.fillupDto(dto, dsDto);

        if (dto.getKeys().isEmpty()) {
            return;
        }

        // Entities that resolve to the same search type share one dependency list. The list is
        // read back, extended and put again, so ids gathered for earlier entities are kept.
        for (SqlEntity entity : dto.getEntitys().values()) {
            SqlTable coremoltiflowref = entity.getMainData();
            Map<String, String> allAILookupType = MacUtil.getAllAILookupType();
            // For refModule "analyN" this is the AI lookup type mapped to N; for "account" it is
            // "nGroupAcc"; otherwise it is refModule itself.
            String searchType = this.getSettingModule(coremoltiflowref, allAILookupType);
            List<StLookupDto> dtoList = dto.getSysAddDependce().get(searchType);
            if (dtoList == null) {
                dtoList = new ArrayList<>();
            }

            SqlTable coremoltiflowreft = entity.getData("coremoltiflowreft");
            for (int i : coremoltiflowreft) {
                long srcId = coremoltiflowreft.getLong(i, "srcId");
                // An id of 0 means the side is unset, so no lookup dependency is added for it.
                if (srcId != 0) {
                    StLookupDto stLookupDto = StLookupLib.getDto(searchType, srcId);
                    // The contains check keeps one entry per lookup dto when several rows or
                    // entities point at the same id.
                    if (!dtoList.contains(stLookupDto)) {
                        dtoList.add(stLookupDto);
                    }
                }
                long tarId = coremoltiflowreft.getLong(i, "tarId");
                if (tarId != 0) {
                    StLookupDto stLookupDto = StLookupLib.getDto(searchType, tarId);
                    if (!dtoList.contains(stLookupDto)) {
                        dtoList.add(stLookupDto);
                    }
                }
            }
            dto.getSysAddDependce().put(searchType, dtoList);
        }

        // Keys already present in the dto's JSON are kept. The AI lookup-type map is added as a
        // JSON string under "allAILookupType" so install can compare the exporting side's mapping
        // with its own.
        JSONObject json = null;
        if (dto.getJsonStr() != null && !dto.getJsonStr().isEmpty()) {
            json = JSON.parseObject(dto.getJsonStr());
        }
        if (json == null) {
            json = new JSONObject();
        }
        Map<String, String> allAILookupType = MacUtil.getAllAILookupType();
        if (allAILookupType != null) {
            String allAILookupTypeStr = MacJSONUtil.objectToJson(allAILookupType);
            json.put("allAILookupType", allAILookupTypeStr);
        }
        dto.setJsonStr(json.toJSONString());
    }

    @Override
    protected boolean skipCodeMappingLookupCol(DdTable ddTable, DdColumn col) {
        // srcId and tarId are kept out of the generic code mapping because their lookup type
        // depends on each record's refModule. checkCodeMapping and install handle these columns
        // instead.
        boolean skip = super.skipCodeMappingLookupCol(ddTable, col);
        if (skip ||
                ("coremoltiflowreft".equals(ddTable.getName()) && "srcId".equals(col.getName())) ||
                ("coremoltiflowreft".equals(ddTable.getName()) && "tarId".equals(col.getName()))) {
            return true;
        }
        return false;
    }

    @Override
    public Map<String, Map<String, Set<String>>> checkCodeMapping(long beId, DataObjectBaseDto importDto, DataShareObjectDto dsDto) {
        // <table name,<column name,set<code>>>
        Map<String, Map<String, Set<String>>> tableColumnMap = super.checkCodeMapping(beId, importDto, dsDto);
        // Missing dtos, an unknown module or an empty code-mapping field leave the superclass
        // result unchanged.
        if (importDto == null || dsDto == null) {
            return tableColumnMap;
        }

        Module module = CawGlobal.getModule(this.getModuleName());
        if (module == null) {
            return tableColumnMap;
        }

        if (importDto.getCodeMappingLookupField().isEmpty()) {
            return tableColumnMap;
        }

        String bePatternType = "beId";
        List<StLookupDto> beIdList = importDto.getCodeMappingLookupField().get(bePatternType);
        // Maps exported entity ids to ids in the installing environment. An entity id with no
        // entry gives a new id of 0 below.
        Map<Long, Long> beIdMap = ErpDataObjectLib.getOldNewIdMap(beId, bePatternType, beIdList);


        String tableName = "coremoltiflowreft";
        String srcIdField = "srcId";
        String tarIdField = "tarId";

        Map<String, String> allAILookupType = MacUtil.getAllAILookupType();
        for (SqlEntity entity : importDto.getEntitys().values()) {
            SqlTable coremoltiflowref = entity.getMainData();
            // Records flagged isSameId keep their srcId/tarId as they are, so there are no codes
            // to check. Row 1 is the main table's only row.
            if (coremoltiflowref.getBoolean(1, "isSameId")) {
                continue;
            }
            long oldSrcBeId = coremoltiflowref.getLong(1, "srcBeId");
            long oldTarBeId = coremoltiflowref.getLong(1, "tarBeId");

            long newSrcBeId = 0;
            if (beIdMap.containsKey(oldSrcBeId)) {
                newSrcBeId = beIdMap.get(oldSrcBeId);
            }

            long newTarBeId = 0;
            if (beIdMap.containsKey(oldTarBeId)) {
                newTarBeId = beIdMap.get(oldTarBeId);
            }

            String patternType = this.getSettingModule(coremoltiflowref, allAILookupType);
            List<StLookupDto> idList = importDto.getSysAddDependce().get(patternType);
            // With no dependency list for this search type, there is nothing to match codes
            // against, so the record is skipped.
            if (idList == null) {
                continue;
            }
            List<Long> srcIds = ListLib.newList();
            List<Long> tarIds = ListLib.newList();
            SqlTable coremoltiflowreft = entity.getData(tableName);
            for (int i : coremoltiflowreft) {
                // Only positive ids are collected. A row can contribute to both lists.
                if (coremoltiflowreft.getLong(i,"srcId") > 0) {
                    srcIds.add(coremoltiflowreft.getLong(i, srcIdField));
                }
                if (coremoltiflowreft.getLong(i, "tarId") > 0) {
                    tarIds.add(coremoltiflowreft.getLong(i, tarIdField));
                }
            }

            Set<String> srcCodeSet = new HashSet<>();
            Set<String> tarCodeSet = new HashSet<>();

            // Ids are turned into codes through the exported dependency list. Ids not in that list
            // contribute no code and are not reported.
            for (StLookupDto stLookupDto : idList) {
                if (srcIds.contains(stLookupDto.getId())) {
                    srcCodeSet.add(stLookupDto.getCode());
                }
                if (tarIds.contains(stLookupDto.getId())) {
                    tarCodeSet.add(stLookupDto.getCode());
                }
            }

            // The codes are looked up under the mapped source entity, and the found ones are
            // removed. Example: srcCodeSet {A, B} with only A found leaves {B}, which is reported
            // under coremoltiflowreft.srcId.
            Map<String, Long> srcCodeIds = EntityHandlerLib.getIdByCode(patternType, this.getModuleName(), srcCodeSet, null, newSrcBeId, this.getModuleName(), null, null, null, 0);
            srcCodeSet.removeAll(srcCodeIds.keySet());

            if (srcCodeSet.size() > 0) {
                // The table and column entries are created only when needed, and they merge with
                // any codes the superclass already reported.
                Map<String, Set<String>> columnMap = tableColumnMap.get(tableName);
                if (columnMap == null) {
                    columnMap = new HashMap<>();
                    tableColumnMap.put(tableName, columnMap);
                }

                Set<String> codeValSet = columnMap.get(srcIdField);
                if (codeValSet == null) {
                    codeValSet = new HashSet<>();
                    columnMap.put(srcIdField, codeValSet);
                }

                codeValSet.addAll(srcCodeSet);
            }

            // Target codes are checked the same way, against the mapped target entity.
            Map<String, Long> tarCodeIds = EntityHandlerLib.getIdByCode(patternType, this.getModuleName(), tarCodeSet, null, newTarBeId, this.getModuleName(), null, null, null, 0);
            tarCodeSet.removeAll(tarCodeIds.keySet());

            if (tarCodeSet.size() > 0) {
                Map<String, Set<String>> columnMap = tableColumnMap.get(tableName);
                if (columnMap == null) {
                    columnMap = new HashMap<>();
                    tableColumnMap.put(tableName, columnMap);
                }

                Set<String> codeValSet = columnMap.get(tarIdField);
                if (codeValSet == null) {
                    codeValSet = new HashSet<>();
                    columnMap.put(tarIdField, codeValSet);
                }

                codeValSet.addAll(tarCodeSet);
            }
        }
        return tableColumnMap;
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping, Object detail) {
        String bePatternType = "beId";
        List<StLookupDto> beIdList = dsDto.getCodeMappingLookupField().get(bePatternType);
        // Same old-to-new entity mapping as in checkCodeMapping. Unmapped entity ids become 0
        // below, and the multi-flow checks then run with id 0.
        Map<Long, Long> beIdMap = ErpDataObjectLib.getOldNewIdMap(beId, bePatternType, beIdList);

        Map<String, String> allAILookupType = MacUtil.getAllAILookupType();
        JSONObject json = null;
        if (dsDto.getJsonStr() != null && !dsDto.getJsonStr().isEmpty()) {
            json = JSON.parseObject(dsDto.getJsonStr());
        }
        // When the exported JSON has no "allAILookupType", this stays null and the AI mismatch
        // check below is skipped.
        Map<String, String> oldAllAILookupType = null;
        if (json != null && json.containsKey("allAILookupType")) {
            oldAllAILookupType = (Map<String, String>) MacJSONUtil.jsonToObject(json.getString("allAILookupType"), HashMap.class);
        }
        List<DsInstallDto> newList = new ArrayList<>();
        Map<Long, CheckMsg> result = new HashMap<>();
        // Each failure check ends with continue, which skips only the current record. Later
        // records are still checked and, when they pass, added to newList for the superclass
        // install.
        for (DsInstallDto dto : insList) {
            // The install dto's id selects the exported entity.
            SqlEntity entity = dsDto.getEntitys().get(dto.getId());
            SqlTable coremoltiflowref = entity.getMainData();
            String refModule = coremoltiflowref.getValueStr(1, "refModule");
            long oldSrcBeId = coremoltiflowref.getLong(1, "srcBeId");
            long oldTarBeId = coremoltiflowref.getLong(1, "tarBeId");

            long newSrcBeId = 0;
            if (beIdMap.containsKey(oldSrcBeId)) {
                newSrcBeId = beIdMap.get(oldSrcBeId);
            }

            long newTarBeId = 0;
            if (beIdMap.containsKey(oldTarBeId)) {
                newTarBeId = beIdMap.get(oldTarBeId);
            }
            //sourcebe必須啓用多流程設置
            if (!MacUtil.isBePluginSettingEnabled(newSrcBeId, "enableMultiFlow")) {
                // The message names the failing entity by its lookup code.
                StLookupDto stLookupDto = StLookupLib.getDto("beId", newSrcBeId);
                String info = CawGlobal.getMess("ce01_trdg.beNotEnableMultiFlow").replace("%beCode%", stLookupDto.getCode());
                CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                msg.setInfo(info);
                msg.setInfo_desc(info);
                result.put(dto.getId(), msg);
                continue;
            }
            //targetbe必須啓用多流程設置
            if (!MacUtil.isBePluginSettingEnabled(newTarBeId, "enableMultiFlow")) {
                StLookupDto stLookupDto = StLookupLib.getDto("beId", newTarBeId);
                String info = CawGlobal.getMess("ce01_trdg.beNotEnableMultiFlow").replace("%beCode%", stLookupDto.getCode());
                CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                msg.setInfo(info);
                msg.setInfo_desc(info);
                result.put(dto.getId(), msg);
                continue;
            }
            // AI模組的代碼,查看該be的AI設定是否符合資料檔的AI設定
            if (refModule.startsWith("analy")) {
                // substring(5) drops the "analy" prefix, e.g. "analy3" gives "3". The check fails
                // when the local and exported lookup types for that number differ. If both are
                // missing, both sides are null and the check passes.
                String num = refModule.substring(5);
                if (oldAllAILookupType != null && !Objects.equals(allAILookupType == null ? null : allAILookupType.get(num), oldAllAILookupType.get(num))) {
                    String info = CawGlobal.getMess("ce01_trdg.aiCodeMappingDiff").replace("%num%", num);
                    CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                    msg.setInfo(info);
                    msg.setInfo_desc(info);
                    result.put(dto.getId(), msg);
                    continue;
                }
            }
            // Both maps are built from the same dependency list, one against the new source entity
            // and one against the new target entity, so each side resolves within its own entity.
            if (!coremoltiflowref.getBoolean(1, "isSameId")) {
                String patternType = this.getSettingModule(coremoltiflowref, allAILookupType);
                List<StLookupDto> idList = dsDto.getSysAddDependce().get(patternType);
                Map<Long, Long> srcIdMap = ErpDataObjectLib.getOldNewIdMap(newSrcBeId, patternType, idList);
                Map<Long, Long> tarIdMap = ErpDataObjectLib.getOldNewIdMap(newTarBeId, patternType, idList);
                SqlTable coremoltiflowreft = entity.getData("coremoltiflowreft");
                if (coremoltiflowreft != null && coremoltiflowreft.size() > 0) {
                    for (int i : coremoltiflowreft) {
                        long oldSrcId = coremoltiflowreft.getLong(i, "srcId");
                        // An id with no mapping sets the field to 0 and stores a failure naming
                        // the exported code. getMatchDto returns an empty dto when the id is not
                        // in the list. The break stops checking the record's remaining rows.
                        if (srcIdMap.containsKey(oldSrcId)) {
                            long newSrcId = srcIdMap.get(oldSrcId);
                            coremoltiflowreft.setValue(i, "srcId", newSrcId);
                        } else {
                            coremoltiflowreft.setValue(i, "srcId", 0L);
                            String info = CawGlobal.getMess("ce01_trdg.cannotFindLookupCode")
                                    .replace("%code%", this.getMatchDto(oldSrcId, idList).getCode())
                                    .replace("%module%", CawGlobal.getMess("ce01_core.businessProcess"));
                            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                            msg.setInfo(info);
                            msg.setInfo_desc(info);
                            result.put(dto.getId(), msg);
                            break;
                        }
                        long oldTarId = coremoltiflowreft.getLong(i, "tarId");
                        if (tarIdMap.containsKey(oldTarId)) {
                            long newTarId = tarIdMap.get(oldTarId);
                            coremoltiflowreft.setValue(i, "tarId", newTarId);
                        } else {
                            coremoltiflowreft.setValue(i, "tarId", 0L);
                            String info = CawGlobal.getMess("ce01_trdg.cannotFindLookupCode")
                                    .replace("%code%", this.getMatchDto(oldTarId, idList).getCode())
                                    .replace("%module%", CawGlobal.getMess("ce01_core.businessProcess"));
                            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                            msg.setInfo(info);
                            msg.setInfo_desc(info);
                            result.put(dto.getId(), msg);
                            break;
                        }
                    }
                }
            }
            // Only records with no stored failure reach the superclass install.
            if (!result.containsKey(dto.getId())) {
                newList.add(dto);
            }
        }

        // Local failures are merged into the superclass messages. A local message replaces any
        // message for the same id.
        Map<Long, CheckMsg> msgs = super.install(beId, dsDto, newList, depMapping, detail);
        msgs.putAll(result);
        return msgs;
    }

    /**
     * Resolves the lookup search type from row 1's refModule. "analyN" maps through
     * allAILookupType by N and yields null when N has no entry. "account" becomes "nGroupAcc", and
     * any other value is returned unchanged.
     */
    public String getSettingModule(SqlTable main, Map<String, String> allAILookupType) {
        String curModule = main.getValueStr(1, "refModule");
        if (curModule.startsWith("analy")) {
            curModule = allAILookupType.get(curModule.substring(5));
        } else if (curModule.equals("account")) {
            curModule = "nGroupAcc";
        }
        return curModule;
    }

    /**
     * Linear search by id. When nothing matches, a new empty StLookupDto is returned instead of
     * null, so callers can call getCode() on the result.
     */
    public StLookupDto getMatchDto(long id, List<StLookupDto> idList) {
        for (StLookupDto dto : idList) {
            if (id == dto.getId()) {
                return dto;
            }
        }
        return new StLookupDto();
    }
}
