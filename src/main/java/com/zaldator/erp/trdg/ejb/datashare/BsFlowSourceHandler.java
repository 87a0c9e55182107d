/*
 * Installs shared document flow source settings into a business entity. restoreDsDto removes each
 * export key's approvedBsFLowType dependency list and keeps it in bsflowDtosMap under the entity
 * key. install reads that map, so restoreDsDto must run first on the same handler instance. For
 * each entity, install queries the target entity's flowtype rows whose codes match the exported
 * ones. It then walks bsflowsource, removing rows whose module is not registered and rewriting
 * flowTypeId to the local id.
 */
package com.zaldator.erp.trdg.ejb.datashare;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StReadParam;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.datashare.DataShareDto;
import com.zaldator.core.share.datashare.DsBaseDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.datashare.BeSettingDsBaseHandler;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.datashare.BsFlowSourceShareDto;
import com.zaldator.logging.CawLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BsFlowSourceHandler extends BeSettingDsBaseHandler {

    protected SqlTableCurdEAO sqlTableEao;
    /**
     * Maps each entity key to the exported flow type lookups taken from its dependencies. A value
     * is null when that key had no such dependency, because Map.remove returns null for an absent
     * entry.
     */
    protected Map<Long, List<StLookupDto>> bsflowDtosMap;

    /**
     * Get DTO class.
     * @return Class<?>
     */
    public Class<?> getDtoClass() {
        return BsFlowSourceShareDto.class;
    }

    private void initSqlTableEJB() {
        try {
            sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
        } catch (Exception e) {
            CawLog.logException(e);
        }
    }

    /**
     * Called when constructing DataShareDto object.
     * @param dto DsBaseDto instance
     * @param dsDto DataShareDto instance
     */
    @Override
    public void fillupDto(DsBaseDto dto, DataShareDto dsDto) {
        super.fillupDto(dto, dsDto);
        if (dto.getKeys().isEmpty()) return;
        if (!(dto instanceof BsFlowSourceShareDto))
            return;
    }

    /**
     * Called when unpacking DsDto.
     */
    @Override
    public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
        DsBaseDto dto = super.restoreDsDto(beId, entryObj);
        // Rebuilt on every restore, so only the flow types of the most recently restored DTO are
        // kept.
        bsflowDtosMap = new HashMap<>();
        if (dto.getKeys() != null && !dto.getKeys().isEmpty()) {
            // Iterates the entity keys and fetches the export key with the same key. remove takes
            // the list out of that key's dependencies while returning it.
            for (Long key : dto.getEntitys().keySet()) {
                DsExportDto exDto = dto.getKeys().get(key);
                bsflowDtosMap.put(key, exDto.getDepends().remove("approvedBsFLowType"));
            }
        }
        return dto;
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList,
            Map<String, Map<Long, Long>> depMapping) {

        if (dsDto != null && dsDto instanceof BsFlowSourceShareDto) {
            SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
            if (beFile == null || beFile.size() == 0)
                return DataShareUtil.msgConfNotSet(insList);

            initSqlTableEJB();

            StReadParam param = new StReadParam();
            param.setTableName("dept");
            param.setSimpleCond(" id in (" + beId + ")");
            SqlTable deptInfo = sqlTableEao.read(param);
            if (deptInfo != null && deptInfo.size() > 0) {
                for (DsExportDto expDto : dsDto.getKeys().values()) {
                    expDto.getKey().setCode(deptInfo.getValueStr(1, "code"));
                    expDto.getKey().setDesc(deptInfo.getValueStr(1, "desc"));
                }
            }

            for (Long key : dsDto.getEntitys().keySet()) {
                SqlEntity entity = dsDto.getEntitys().get(key);
                entity.getMainData().setValue(1, "beId", beId);
                setOldBeRecordField(beId, "bsFlowSource",entity);

                // map exported flow type IDs to the local flow types with the same code
                StringBuffer buf = new StringBuffer();
                // The query always starts with a row of id 0 and flowTypeId 0, so it is valid with
                // no flow types. Each exported type adds a union branch that selects the id of the
                // local flowtype with the same code in this business entity, tagged with the
                // exported id. For example, exported id 12 whose code exists locally as id 30
                // yields the row (30, 12).
                buf.append("select 0 as id, 0 as flowTypeId ");
                if (bsflowDtosMap.containsKey(key) && bsflowDtosMap.get(key) != null) {
                    List<StLookupDto> bsflowDtos = bsflowDtosMap.get(key);
                    for (int i = 0; i < bsflowDtos.size(); i++) {
                        buf.append(" union all ");
                        buf.append("select id, " +bsflowDtos.get(i).getId() +" as flowTypeId ");
                        buf.append("from flowtype ");
                        // Backslashes and single quotes are doubled so a code cannot break out of the
                        // string literal. The id and beId are numbers.
                        buf.append("where code = '"+ bsflowDtos.get(i).getCode().replace("\\", "\\\\").replace("'", "''")+"'");
                        buf.append(" and beId = " + beId);
                    }
                }
                SqlTable flowType  = CawDs.getResult(buf.toString());

                SqlTable bsflowsource = entity.getData("bsflowsource");
                
                // condition is evaluated for each row through srcRow. A true result, meaning the
                // row's module is not registered, marks that row for deletion. Kept rows get the
                // installing beId.
                ITableDelete delete = new TableDeleteAdapter(bsflowsource) {
                    
                    public boolean condition() {
                        String moduleName = bsflowsource.getValueStr(srcRow, "module");
                        boolean status = CawGlobal.getModule(moduleName) == null;
                        if (!status) {
                            bsflowsource.setValue(srcRow, "beId", beId);
                        }
                        
                        // Modify date and user are cleared on every row, including rows about to
                        // be removed.
                        bsflowsource.setValue(srcRow, "modifyDate", DateLib.getEmptyTime());
                        bsflowsource.setValue(srcRow, "modifyUid", 0l);
                        
                        // flowTypeId is reset to 0 first, then set to the local id of the first
                        // query row tagged with the exported id. An unmatched type stays 0. An
                        // exported id of 0 matches the leading row and also ends as 0.
                        long flowTypeId = bsflowsource.getLong(srcRow, "flowTypeId");
                        bsflowsource.setValue(srcRow, "flowTypeId", 0l);
                        for (int k = 1; k <= flowType.size(); k++) {
                            if (flowTypeId==flowType.getLong(k, "flowTypeId")) {
                                bsflowsource.setValue(srcRow, "flowTypeId", flowType.getLong(k, "id"));
                                break;
                            }
                        }
                        
                        return status;
                    }
                };
                delete.action();

            }

        }
        return super.install(beId, dsDto, insList, depMapping);
    }
}
