/*
 * Prepares stock configuration data objects for export and installs them into a target business
 * entity (beId). On export, fillupDto runs each stockconf row's condFormula filter JSON through
 * ErpDataObjectLib.handlerFilterGroupLookupId, which gathers lookup ids per lookup key into one
 * shared map. It then records the matching lookup entries as added dependencies of the DTO. On
 * install, it stops when the global or trading setting is missing and raises decimal precision to
 * the trading setting's. It then prunes stockconf and costsetting rows by the inventory module
 * check, fills lot number columns, turns filter lookups back through code matching, and finally
 * hands over to the parent install.
 */
package com.zaldator.erp.trdg.ejb.dataobject;

import com.alibaba.fastjson.JSON;
import com.zaldator.CawContext;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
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
import java.util.Set;

/**
 * <p>
 * sessionBean implement for table stockconf
 * </p>
 */
public class StockConfObjectHandler extends BeSettingObjectHandler{

    @Override
    public String getName() {
        return "stkConf";
    }

    @Override
    public String getMenuCode() {
        return "stkConf";
    }

    @Override
    public String getModuleName() {
        return "stkConf";
    }

    @Override
    public String getSearchType() {
        return "trdgStockConf";
    }

    @Override
    public String getMess() {
        return "ce01_trdg.stockOnConf";
    }

    @Override
    public List<String> getInfoMessList() {
        return null;
    }

    /**
     * The parent's skip decision comes first; on top of it, only the modifyUid column of the
     * stockconf table is also skipped, and every other table or column falls through as not
     * skipped.
     */
    @Override
    protected boolean skipCodeMappingLookupCol(DdTable ddTable, DdColumn col) {
        boolean skip = super.skipCodeMappingLookupCol(ddTable, col);
        if (skip) {
            return true;
        }
        if (!"stockconf".equals(ddTable.getName())) {
            return false;
        }
        return "modifyUid".equals(col.getName());
    }

    @Override
    public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
        super.fillupDto(dto, dsDto);
        // The parent fill still runs for an empty DTO; only the lookup gathering below is skipped
        // when there are no keys.
        if(dto.getKeys().isEmpty()){
            return;
        }

        // Shared by all entities, so each lookup key ends up with one set of ids covering every
        // exported row.
        Map<String, Set<Long>> condSetMap = new HashMap<>();
        for (SqlEntity entity : dto.getEntitys().values()) {
            SqlTable ruleTable = entity.getData("stockconf");
            FilterGroupDto filterData = null;
            String condFormula = "";
            for (Integer srcRow : ruleTable) {
                String moduleName = ruleTable.getString(srcRow, "module");
                Module module = CawGlobal.getModule(moduleName);
                // Rows whose module is not registered, or whose condFormula is empty or parses to
                // null, keep their formula text unchanged.
                if(module == null) continue;
                condFormula = ruleTable.getString(srcRow, "condFormula");
                if(StringLib.isEmpty(condFormula)) continue;
                filterData = JSON.parseObject(condFormula, FilterGroupDto.class);
                if(filterData == null) continue;
                ErpDataObjectLib.handlerFilterGroupLookupId(filterData, module, condSetMap);
                // Writes back the re-serialized filter so the exported row carries whatever the
                // handler changed in it.
                ruleTable.setValue(srcRow, "condFormula", JSON.toJSONString(filterData));
            }
        }
        // The cache for each key is filled with its whole id set before the per-id getDto calls in
        // the next loop read from it.
        for (Map.Entry<String, Set<Long>> entry : condSetMap.entrySet()) {
            com.zaldator.core.share.meta.search.StLookupLib.fillCacheDto(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, Set<Long>> entry : condSetMap.entrySet()) {
            String key = entry.getKey();
            for (Long id : entry.getValue()) {
                StLookupDto stLookupDto = com.zaldator.core.share.meta.search.StLookupLib.getDto(key, id);
                // Ids with no lookup entry are not added as dependencies.
                if(stLookupDto == null) continue;
                List<StLookupDto> dtoList = dto.getSysAddDependce().get(key);
                if(dtoList == null) dtoList = new ArrayList<>();
                // Keeps one entry per lookup in each key's list, judged by StLookupDto equality;
                // putting the list back registers a list that was just created.
                if(!dtoList.contains(stLookupDto)) dtoList.add(stLookupDto);
                dto.getSysAddDependce().put(key, dtoList);
            }
        }
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping, Object detail) {
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        // Without a global setting for beId, the whole install is refused and the conf-not-set
        // messages built from insList are returned.
        if(beFile == null || beFile.size() == 0){
            return DataShareUtil.msgConfNotSet(insList);
        }
        SqlTable tradingFile = TradeUtil.getTradingSettingData(beId);
        // Same refusal when the target has no trading setting, with %module% in the message
        // replaced by the trading setting's title.
        if(tradingFile == null || tradingFile.size() == 0){
            return DataShareUtil.msgConfNotSet(insList, CawGlobal.getMess("ce01_core.confNotSet").replace("%module%", CawGlobal.getMess("ce01_trdg.tradingSetting")));
        }
        // Runs before any entity is changed.
        resetDeptCode(beId, dsDto);

        Map<Long, CheckMsg> result = new HashMap<>();
        Map<String, Map<Long, String>> stSearchIdCodeMap = new HashMap<>();
        Map<String, List<StLookupDto>> dtoMap = dsDto.getSysAddDependce();
        Map<String, Map<Long, Long>> stSearchIdIdMap = new HashMap<>();
        // With no dependencies, both maps stay empty, and the filter lookups below are translated
        // against empty maps.
        if(dtoMap != null && !dtoMap.isEmpty()){
            stSearchIdIdMap = ErpDataObjectLib.codeMatchCode(beId, dtoMap, stSearchIdCodeMap);
        }
        // The uid is 0 when no user is in context; it is copied to uId because curUId is
        // reassigned and so cannot be captured by the anonymous class below.
        long curUId = 0l;
        if(CawContext.getUser() != null) curUId = CawContext.getUser().getUid();
        long uId = curUId;
        Date dateTime = new Date();

        for (Long key : dsDto.getEntitys().keySet()) {
            SqlEntity entity = dsDto.getEntitys().get(key);

            // Row 1 is the entity's single main row.
            entity.getMainData().setValue(1, "beId", beId);
            setOldBeRecordField(beId, getModuleName(), entity, insList);

            // Precision is only ever raised: with trading qtyStkDeci 4 and imported qtyDeci 2 the
            // row gets 4, while an imported 6 stays 6.
            if(tradingFile.getInteger(1, "qtyStkDeci") > entity.getMainData().getInteger(1, "qtyDeci")){
                entity.getMainData().setValue(1, "qtyDeci", tradingFile.getInteger(1, "qtyStkDeci"));
            }
            if(tradingFile.getInteger(1, "ucDeci") > entity.getMainData().getInteger(1, "ucDeci")){
                entity.getMainData().setValue(1, "ucDeci", tradingFile.getInteger(1, "ucDeci"));
            }

            SqlTable stockconf = entity.getData("stockconf");
            // condition() returning true deletes the current srcRow. Rows whose module fails the
            // inventory check for beId are dropped, and kept rows get beId and the modify stamp.
            ITableDelete delete = new TableDeleteAdapter(stockconf) {
                @Override
                public boolean condition() {
                    String moduleName = stockconf.getValueStr(srcRow, "module");
                    boolean status = !TradeUtil.checkInventoryModule(beId, moduleName);
                    if(!status){
                        stockconf.setValue(srcRow, "beId", beId);
                        stockconf.setValue(srcRow, "modifyDate", dateTime);
                        stockconf.setValue(srcRow, "modifyUid", uId);
                        Module module = CawGlobal.getModule(moduleName);
                        if (module != null){
                            String lotnoTableName = stockconf.getValueStr(srcRow, "lotnoTableName");
                            String footerTableName = stockconf.getValueStr(srcRow, "footerTableName");
                            // Without a lot table, the lot columns point at the footer table and
                            // reuse the footer's own qty, unit and location field names.
                            if(!TradeUtil.checkUseLotnoTable(beId, moduleName)){
                                stockconf.setValue(srcRow,"lotnoTableName", stockconf.getValueStr(srcRow, "footerTableName"));
                                stockconf.setValue(srcRow,"lotnoName", "lotNoId");
                                stockconf.setValue(srcRow,"lotnoQtyName", stockconf.getValueStr(srcRow, "qtyFieldName"));
                                stockconf.setValue(srcRow,"lotnoUnitName", stockconf.getValueStr(srcRow, "unitFieldName"));
                                stockconf.setValue(srcRow,"lotnoLocName", stockconf.getValueStr(srcRow, "locFieldName"));
                            } else if(TradeUtil.checkUseLotnoTable(beId, moduleName) && footerTableName.equals(lotnoTableName)){
                                if(module.getParam().get("mainFooter").equals(footerTableName)){
                                    stockconf.setValue(srcRow,"lotnoTableName", module.getParam().get("mainLotno"));
                                    stockconf.setValue(srcRow,"lotnoName", "lotNoId");
                                    stockconf.setValue(srcRow,"lotnoQtyName", "qty");
                                    stockconf.setValue(srcRow,"lotnoUnitName", "unitId");
                                    stockconf.setValue(srcRow,"lotnoLocName", "locId");
                                } else if(module.getParam().get("matFooter").equals(footerTableName)){
                                    stockconf.setValue(srcRow,"lotnoTableName", module.getParam().get("matLotno"));
                                    stockconf.setValue(srcRow,"lotnoName", "lotNoId");
                                    stockconf.setValue(srcRow,"lotnoQtyName", "qty");
                                    stockconf.setValue(srcRow,"lotnoUnitName", "unitId");
                                    stockconf.setValue(srcRow,"lotnoLocName", "locId");
                                } else status = true;
                            }
                        }
                    }
                    return status;
                }
            };
            // Runs condition() over the rows, so the loop below sees only the rows that were kept.
            delete.action();
            for (Integer srcRow : stockconf) {
                String condRule = stockconf.getString(srcRow, "condFormula");
                if(StringLib.isEmpty(condRule)) continue;
                Module module = CawGlobal.getModule(stockconf.getValueStr(srcRow, "module"));
                if(module == null) continue;
                FilterGroupDto filterData = JSON.parseObject(condRule, FilterGroupDto.class);
                if(filterData == null) continue;
                // A non-null message means a lookup could not be mapped. The install stops at once
                // with only this entity's message, and super.install is never reached for any
                // entity.
                CheckMsg msg = ErpDataObjectLib.handlerFilterGroupLookupString(filterData, module, stSearchIdIdMap, stSearchIdCodeMap);

                if (msg != null) {
                    result.put(key, msg);
                    return result;
                }
                stockconf.setValue(srcRow,"condFormula", JSON.toJSONString(filterData));
            }


            // beId is set on every costsetting row, even on rows that are then deleted because
            // their module fails the inventory check.
            SqlTable costsetting = entity.getData("costsetting");
            delete = new TableDeleteAdapter(costsetting) {
                @Override
                public boolean condition() {
                    costsetting.setValue(srcRow, "beId", beId);
                    return !TradeUtil.checkInventoryModule(beId, costsetting.getValueStr(srcRow, "module"));
                }
            };
            delete.action();
        }

        // Reached only when no filter lookup failed, with all entities already adjusted.
        return super.install(beId, dsDto, insList, depMapping, detail);
    }


}
