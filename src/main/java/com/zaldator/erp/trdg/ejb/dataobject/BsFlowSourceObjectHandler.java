/*
 * Exports and installs the bsFlowSource setting through data share. On export, non-zero flowTypeId
 * values from bsflowsource rows become "approvedBsFLowType" dependencies, and every locTypeId from
 * bsflowsourceloctype becomes a "loctype" dependency; that table is then emptied. On install, both
 * the entity's global setting and its trading setting must exist. The dependencies are then
 * matched by code to target ids. In each entity, bsflowsource rows whose module is not registered
 * are filtered out, and the rest are stamped with the target entity, one shared timestamp, the
 * current user, and the remapped flow type and location type list.
 */
package com.zaldator.erp.trdg.ejb.dataobject;

import com.zaldator.CawContext;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.dataobject.BeSettingObjectHandler;
import com.zaldator.erp.core.ejb.dataobject.ErpDataObjectLib;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BsFlowSourceObjectHandler extends BeSettingObjectHandler {
    @Override
    public String getName() {
        return "bsFlowSource";
    }

    @Override
    public String getMenuCode() {
        return "bsFlowSource";
    }

    @Override
    public String getModuleName() {
        return "bsFlowSource";
    }

    @Override
    public String getMess() {
        return "ce01_core.bsFlowSource";
    }

    @Override
    public List<String> getInfoMessList() {
        return null;
    }

    /**
     * Beyond the parent's rules, flowTypeId and modifyUid in bsflowsource and locTypeId in
     * bsflowsourceloctype are skipped. Install sets these columns itself: remapping by code,
     * overwriting with the current user, or rebuilding locTypeList.
     */
    @Override
    protected boolean skipCodeMappingLookupCol(DdTable ddTable, DdColumn col) {
        boolean skip = super.skipCodeMappingLookupCol(ddTable, col);
        if (!skip) {
            if (("bsflowsource".equals(ddTable.getName()) &&
                    MacUtil.isIn(col.getName(), new String[]{"flowTypeId", "modifyUid"}))
                    || ("bsflowsourceloctype".equals(ddTable.getName()) &&
                    "locTypeId".equals(col.getName()))) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
        super.fillupDto(dto, dsDto);
        if (dto.getKeys().isEmpty()) {
            return;
        }

        for (SqlEntity entity : dto.getEntitys().values()) {
            String searchType = "approvedBsFLowType";
            // Reuses the list already stored for this search type, so flow types from all entities
            // accumulate without duplicates.
            List<StLookupDto> dtoList = dto.getSysAddDependce().get(searchType);
            if (dtoList == null) {
                dtoList = new ArrayList<>();
            }
            SqlTable bsflowsource = entity.getData("bsflowsource");
            for (int i : bsflowsource) {
                long flowTypeId = bsflowsource.getLong(i, "flowTypeId");
                if (flowTypeId != 0) {
                    StLookupDto stLookupDto = StLookupLib.getDto(searchType, flowTypeId);
                    if (!dtoList.contains(stLookupDto)) {
                        dtoList.add(stLookupDto);
                    }
                }
            }
            dto.getSysAddDependce().put(searchType, dtoList);

            String locSearchType = "loctype";
            List<StLookupDto> locTypeList = dto.getSysAddDependce().get(locSearchType);
            if (locTypeList == null) {
                locTypeList = new ArrayList<>();
            }
            SqlTable locTypeTable = entity.getData("bsflowsourceloctype");
            // Unlike the flow type loop above, this loop adds a lookup for every row, with no zero
            // check.
            for (int i : locTypeTable) {
                StLookupDto stLookupDto = StLookupLib.getDto(locSearchType,
                        locTypeTable.getLong(i, "locTypeId"));
                if (!locTypeList.contains(stLookupDto)) {
                    locTypeList.add(stLookupDto);
                }
            }
            dto.getSysAddDependce().put(locSearchType, locTypeList);
            // The table is emptied once its ids are recorded; install works from locTypeList and
            // the loctype mapping instead.
            locTypeTable.clear();
        }
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping, Object detail) {
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if (beFile == null || beFile.size() == 0) {
            return DataShareUtil.msgConfNotSet(insList);
        }
        // A second precondition: without trading setting data, the not-set message names the
        // trading setting module.
        SqlTable tradingFile = TradeUtil.getTradingSettingData(beId);
        if (tradingFile == null || tradingFile.size() == 0) {
            return DataShareUtil.msgConfNotSet(insList, CawGlobal.getMess("ce01_core.confNotSet")
                    .replace("%module%", CawGlobal.getMess("ce01_trdg.tradingSetting")));
        }
        resetDeptCode(beId, dsDto);
        Map<String, Map<Long, String>> stSearchIdCodeMap = new HashMap<>();
        Map<String, List<StLookupDto>> dtoMap = dsDto.getSysAddDependce();
        Map<String, Map<Long, Long>> stSearchIdIdMap = new HashMap<>();
        if (dtoMap != null && !dtoMap.isEmpty()) {
            stSearchIdIdMap = ErpDataObjectLib.codeMatchCode(beId, dtoMap, stSearchIdCodeMap);
        }
        Map<Long, Long> bsFlowMap = stSearchIdIdMap.get("approvedBsFLowType");
        Map<Long, Long> locTypeMap = stSearchIdIdMap.get("loctype");
        // The user id stays 0 when there is no user in the context.
        long curUId = 0;
        if (CawContext.getUser() != null) {
            curUId = CawContext.getUser().getUid();
        }

        // Final copies are captured by the anonymous condition(), so all rows in this install
        // share one modify time and one user.
        final long uId = curUId;
        final Date dateTime = new Date();
        for (Long key : dsDto.getEntitys().keySet()) {
            SqlEntity entity = dsDto.getEntitys().get(key);
            entity.getMainData().setValue(1, "beId", beId);
            setOldBeRecordField(beId, getModuleName(), entity, insList);

            SqlTable bsflowsource = entity.getData("bsflowsource");
            ITableDelete delete = new TableDeleteAdapter(bsflowsource) {
                @Override
                public boolean condition() {
                    // Returning true marks the row for removal; only rows whose module is
                    // registered are updated.
                    String moduleName = bsflowsource.getValueStr(srcRow, "module");
                    boolean status = CawGlobal.getModule(moduleName) == null;
                    if (!status) {
                        bsflowsource.setValue(srcRow, "beId", beId);
                        bsflowsource.setValue(srcRow, "modifyDate", dateTime);
                        bsflowsource.setValue(srcRow, "modifyUid", uId);

                        long flowTypeId = bsflowsource.getLong(srcRow, "flowTypeId");
                        // A flow type with no code match in the target entity is set to 0.
                        if (bsFlowMap.containsKey(flowTypeId)) {
                            flowTypeId = bsFlowMap.get(flowTypeId);
                        } else {
                            flowTypeId = 0;
                        }
                        bsflowsource.setValue(srcRow, "flowTypeId",
                                flowTypeId);

                        // Remaps each listed location type and drops unmatched ones. For example,
                        // "4,8" with {4→14} becomes "14".
                        String locTypeList = bsflowsource.getValueStr(srcRow, "locTypeList");
                        String[] locTypeArray = locTypeList.split(",");
                        locTypeList = "";
                        for (String locType : locTypeArray) {
                            long locTypeId = ConvertLib.toLong(locType);
                            if (locTypeMap.containsKey(locTypeId)) {
                                if (!StringLib.isEmpty(locTypeList)) {
                                    locTypeList += ",";
                                }
                                locTypeList += locTypeMap.get(locTypeId);
                            }
                        }
                        bsflowsource.setValue(srcRow, "locTypeList", locTypeList);
                    }
                    return status;
                }
            };
            delete.action();
        }
        return super.install(beId, dsDto, insList, depMapping, detail);
    }
}
