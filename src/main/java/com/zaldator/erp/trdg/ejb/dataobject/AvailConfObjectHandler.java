/*
 * Moves the availability configuration between business entities through data sharing. On export,
 * fillupDto appends the globally cached availability-type, quantity-type and source tables to each
 * entity, and records the location and location-type ids as lookup dependences before emptying
 * those rows. On install, the handler checks that both settings exist and maps exported location
 * ids to local ones by code. It then rewrites each qtytype row, drops source rows for modules that
 * are not present, and calls genFkTableRecord. That method merges the global type tables by code,
 * saves them and remaps the ids in the footer tables before the parent install runs.
 */
package com.zaldator.erp.trdg.ejb.dataobject;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.dataobject.BeSettingObjectHandler;
import com.zaldator.erp.core.ejb.dataobject.ErpDataObjectLib;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parent calls these overrides as hooks; the state passed between export and install lives
 * only in the dto, the entity tables and the CawCache entries under key 0L.
 */
public class AvailConfObjectHandler extends BeSettingObjectHandler {

    /**
     * getName, getMenuCode and getModuleName all return the same "availConf" name; install passes
     * getModuleName to setOldBeRecordField.
     */
    @Override
    public String getName() {
        return "availConf";
    }

    @Override
    public String getMenuCode() {
        return "availConf";
    }

    @Override
    public String getModuleName() {
        return "availConf";
    }

    /**
     * Returns a message key in the same dotted form as the keys install passes to
     * CawGlobal.getMess, not display text.
     */
    @Override
    public String getMess() {
        return "ce01_trdg.availConf";
    }

    @Override
    public List<String> getInfoMessList() {
        return null;
    }

    @Override
    public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
        // The parent fills keys and entities first; with no keys there is nothing to extend, so
        // the method returns early.
        super.fillupDto(dto, dsDto);
        if(dto.getKeys().isEmpty()) return;
        for(SqlEntity entity: dto.getEntitys().values()) {
            // The global tables are read from the cache under key 0L and appended, so the exported
            // package carries the full type definitions and not only the ids that reference them.
            SqlTable cacheAvailType = (SqlTable) CawCache.getObject("erp_availType", 0L);
            SqlTableLib.append(entity.getData("availtype"), cacheAvailType);
            // The exported id is kept under tempId; genFkTableRecord uses tempId as the key when
            // it maps exported ids to the ids stored on the installing side.
            entity.getData("availtype").addDupCol("id", "tempId");
            SqlTable cacheQtyType = (SqlTable) CawCache.getObject("erp_qtyType", 0L);
            SqlTableLib.append(entity.getData("qtytype"), cacheQtyType);
            entity.getData("qtytype").addDupCol("id", "tempId");
            SqlTable cacheAvailSource = (SqlTable) CawCache.getObject("erp_availSource", 0L);
            // Source rows get no tempId copy, because on install they are matched to quantity
            // types through their qtyTypeId column.
            SqlTableLib.append(entity.getData("availsourceconf"), cacheAvailSource);

            String locTypeSearchType = "loctype";
            // The list is reused when present, so that with several entities every lookup collects
            // in one list for each search type; the contains check keeps each one only once.
            List<StLookupDto> locTypeList = dto.getSysAddDependce().get(locTypeSearchType);

            if(locTypeList == null) {
                locTypeList = new ArrayList<StLookupDto>();
            }

            SqlTable locTypeTable = entity.getData("availloctype");
            for(int row: locTypeTable) {
                StLookupDto stLookupDto = StLookupLib.getDto(locTypeSearchType, locTypeTable.getLong(row, "locTypeId"));
                if(!locTypeList.contains(stLookupDto)) {
                    locTypeList.add(stLookupDto);
                }
            }

            dto.getSysAddDependce().put(locTypeSearchType, locTypeList);
            // The rows are cleared once their ids are recorded as lookups; install resolves
            // locations through the dependence list instead of through these rows.
            locTypeTable.clear();

            String locSearchType = "loc";
            List<StLookupDto> locList = dto.getSysAddDependce().get(locSearchType);

            if(locList == null) {
                locList = new ArrayList<StLookupDto>();
            }

            SqlTable locTable = entity.getData("availloc");
            for(int row: locTable) {
                StLookupDto stLookupDto = StLookupLib.getDto(locSearchType, locTable.getLong(row, "locId"));
                if(!locList.contains(stLookupDto)) {
                    locList.add(stLookupDto);
                }
            }

            dto.getSysAddDependce().put(locSearchType, locList);
            locTable.clear();
        }
    }

    @Override
    public DataObjectBaseDto restoreDsDto(DsEntryObject entryObj) {
        // availType and qtyType are removed from every key's depends, because those tables travel
        // inside the entity and are matched by code in genFkTableRecord.
        DataObjectBaseDto dto = super.restoreDsDto(entryObj);
        for(DsExportDto expDto: dto.getKeys().values()) {
            expDto.getDepends().remove("availType");
            expDto.getDepends().remove("qtyType");
        }
        return dto;
    }

    @Override
    protected boolean skipCodeMappingLookupCol(DdTable ddTable, DdColumn col) {
        // The columns listed below are remapped by this handler itself, through the lookup maps in
        // install or the tempId maps in genFkTableRecord, so the generic code mapping must skip
        // them. modifyUid on qtytype is overwritten with the current user in install, and the
        // availloc and availloctype rows are cleared on export.
        boolean skip = super.skipCodeMappingLookupCol(ddTable, col);
        if(skip) return true;

        if("qtytype".equals(ddTable.getName()) && "modifyUid".equals(col.getName())) {
            return true;
        }
        if("availloc".equals(ddTable.getName()) && "locId".equals(col.getName())) {
            return true;
        }
        if("availloctype".equals(ddTable.getName()) && "locTypeId".equals(col.getName())) {
            return true;
        }
        if("availformulaconf".equals(ddTable.getName()) && "qtyTypeId".equals(col.getName())) {
            return true;
        }
        if("availformulaconf".equals(ddTable.getName()) && "availTypeId".equals(col.getName())) {
            return true;
        }
        if("availsourceconf".equals(ddTable.getName()) && "qtyTypeId".equals(col.getName())) {
            return true;
        }
        return false;
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping, Object detail) {
        // Both the business entity global setting and the trading setting must exist; otherwise
        // the messages built for insList are returned and no data is written.
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if (beFile == null || beFile.size() == 0){
            return DataShareUtil.msgConfNotSet(insList);
        }

        SqlTable tradingFile = TradeUtil.getTradingSettingData(beId);
        if (tradingFile == null || tradingFile.size() == 0){
            // The generic not-set message gets its %module% placeholder replaced with the trading
            // setting module name.
            return DataShareUtil.msgConfNotSet(insList, CawGlobal.getMess("ce01_core.confNotSet").replace("%module%", CawGlobal.getMess("ce01_trdg.tradingSetting")));
        }

        resetDeptCode(beId, dsDto);

        // Check existing mapping data
        Map<String, Map<Long, String>> stSearchIdCodeMap = new HashMap<>();
        // These are the lookups that fillupDto collected on export.
        Map<String, List<StLookupDto>> dtoMap = dsDto.getSysAddDependce();

        Map<String, Map<Long, Long>> stSearchIdIdMap = new HashMap<>();
        if(dtoMap != null && !dtoMap.isEmpty()) {
            // Gives, for each search type, a map from the exported id to the local id matched by
            // code; with no dependences the maps stay empty.
            stSearchIdIdMap = ErpDataObjectLib.codeMatchCode(beId, dtoMap, stSearchIdCodeMap);
        }

        Map<Long, Long> locMap = stSearchIdIdMap.get("loc");
        Map<Long, Long> locTypeMap = stSearchIdIdMap.get("loctype");

        // The user id falls back to 0 when no user is in the context.
        long curUId = 0;
        if (CawContext.getUser() != null) {
            curUId = CawContext.getUser().getUid();
        }

        final long uId = curUId;

        Date dateTime = DateLib.getCurDate();

        for (long key : dsDto.getEntitys().keySet()) {
            SqlEntity entity = dsDto.getEntitys().get(key);
            // Tables are 1-based, so row 1 is the single main row; genFkTableRecord later reads
            // beId back from it.
            entity.getMainData().setValue(1, "beId", beId);

            setOldBeRecordField(beId, getModuleName(), entity, insList);

            // get All qty type entity.
            SqlTable qtyType = entity.getData("qtytype");
            // Every quantity type is stamped with the install time and user and marked standard,
            // and its beList is emptied.
            for(int row: qtyType){
                qtyType.setValue(row, "modifyDate", dateTime);
                qtyType.setValue(row, "modifyUid", uId);
                qtyType.setValue(row, "isStandard", true);
                qtyType.setValue(row, "beList", "");

                // The comma list is rebuilt from mapped ids only; for example "12,15,20" with
                // locMap {12→301, 20→305} becomes "301,305", and 15 is dropped because it has no
                // local match.
                String locList = qtyType.getValueStr(row, "locList");
                String[] locArray = locList.split(",");
                locList = "";
                for(String loc: locArray){
                    long locId = ConvertLib.toLong(loc);
                    if(locMap.containsKey(locId)){
                        if(!StringLib.isEmpty(locList)){
                            locList += ",";
                        }
                        locList += locMap.get(locId);
                    }
                }
                qtyType.setValue(row, "locList", locList);

                String locTypeList = qtyType.getValueStr(row, "locTypeList");
                String[] locTypeArray = locTypeList.split(",");
                locTypeList = "";
                for(String locType: locTypeArray){
                    long locTypeId = ConvertLib.toLong(locType);
                    if(locTypeMap.containsKey(locTypeId)){
                        if(!StringLib.isEmpty(locTypeList)){
                            locTypeList += ",";
                        }
                        locTypeList += locTypeMap.get(locTypeId);
                    }
                }
                qtyType.setValue(row, "locTypeList", locTypeList);

                String depLocType = qtyType.getValueStr(row, "depLocType");
                String depLoc = qtyType.getValueStr(row, "depLoc");
                // A non-empty remapped list forces "specific". An empty list that was "specific"
                // becomes "all", so no row claims specific locations while listing none; any other
                // value is left as it is.
                if(!StringLib.isEmpty(locList)){
                    qtyType.setValue(row, "depLoc", "specific");
                }else if(depLoc.equals("specific")){
                    qtyType.setValue(row, "depLoc", "all");
                }
                if(!StringLib.isEmpty(locTypeList)){
                    qtyType.setValue(row, "depLocType", "specific");
                }else if(depLocType.equals("specific")){
                    qtyType.setValue(row, "depLocType", "all");
                }

                // Without a location-type dependence, the location dependence and its list are
                // emptied as well.
                if(StringLib.isEmpty(qtyType.getValueStr(row, "depLocType"))) {
                    qtyType.setValue(row, "depLoc", "");
                    qtyType.setValue(row, "locList", "");
                }
            }

            // drop source rows whose module is not installed
            SqlTable availsourceconf = entity.getData("availsourceconf");
            // Rows are walked from the end so that deleting one does not shift the rows still to
            // be checked.
            for(int row = availsourceconf.size(); row >= 1; row--){
                if(CawGlobal.getModule(availsourceconf.getValueStr(row, "module")) == null){
                    availsourceconf.deleteRow(row);
                }
            }

            // Any failure in genFkTableRecord stops the install at once with the availability
            // configuration error message.
            boolean status = genFkTableRecord(entity);
            if(!status) {
                return DataShareUtil.msgConfNotSet(insList, CawGlobal.getMess("ce01_trdg.availConfFMError"));
            }
        }
        // The parent install then runs on the entities rewritten above.
        return super.install(beId, dsDto, insList, depMapping, detail);
    }

    /**
     * Matches the exported type rows to the global tables by code, saves new and changed rows, and
     * re-reads the tables to build maps from tempId to stored id. With those maps it saves the
     * source rows of the newly added quantity types and points the footer tables at the new ids.
     * Returns false when the EJB lookup or a save fails.
     */
    private boolean genFkTableRecord(SqlEntity entity){
        SqlTable cacheAvailType = (SqlTable) CawCache.getObject("erp_availType", 0L);
        SqlTable cacheQtyType = (SqlTable) CawCache.getObject("erp_qtyType", 0L);
        SqlTable cacheAvailSource = (SqlTable) CawCache.getObject("erp_availSource", 0L);

        SqlTable availType = entity.getData("availtype");
        SqlTable qtyType = entity.getData("qtytype");
        SqlTable availSource = entity.getData("availsourceconf");

        // Empty tables with the cache layout collect only the rows to be saved.
        SqlTable availType_v = cacheAvailType.genEmptyTable();
        SqlTable qtyType_v = cacheQtyType.genEmptyTable();
        SqlTable availSource_v = cacheAvailSource.genEmptyTable();

        SqlTableCurdEAO sqlTableEao = null;
        try {
            sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
        } catch (Exception e) {
            CawLog.logException(e);
            return false;
        }

        // import availType.
        for(int row = 1; row <= availType.size(); row++){
            // get availType exists or not.
            int index = MacSqlTableLib.seek(cacheAvailType, new String[]{"code"}, availType, row);
            // seek returns -1 when no cached row has the same code, and otherwise the index of the
            // matching row.
            if(index == -1){
                // add new availType.
                int srcRow = SqlTableLib.copyRow(row, availType, availType_v);
                // An unknown code is copied as a new row with id 0 and sysUse 0, and takes iRev
                // from the first cached row.
                availType_v.setValue(srcRow, "iRev", cacheAvailType.getValue(1, "iRev"));
                availType_v.setValue(srcRow, "id", 0);
                availType_v.setValue(srcRow, "sysUse", 0);
                availType_v.setValue(srcRow, "expiredUid", (long) 0); // not set expired
            }else{
                // keep the existing availType id.
                int srcRow = SqlTableLib.copyRow(row, availType, availType_v);
                // A known code keeps the local id, so the exported values are saved onto the
                // existing local record.
                availType_v.setValue(srcRow, "id", cacheAvailType.getValue(index, "id"));
            }
        }

        // import qtyType.
        for(int r = 1; r <= qtyType.size(); r++){
            // get qtyType exists or not.
            int index = MacSqlTableLib.seek(cacheQtyType, new String[]{"code"}, qtyType, r);
            if(index == -1){
                // add new qtyType.
                int srcRow = SqlTableLib.copyRow(r, qtyType, qtyType_v);
                qtyType_v.setValue(srcRow, "iRev", cacheQtyType.getValue(1, "iRev"));
                qtyType_v.setValue(srcRow, "id", 0);
                qtyType_v.setValue(srcRow, "sysUse", 0);
                qtyType_v.setValue(srcRow, "isStandard", 1);
                qtyType_v.setValue(srcRow, "beList", "");
                qtyType_v.setValue(srcRow, "footerKey", "");

                qtyType_v.setValue(srcRow, "expiredUid", (long) 0); // not set expired
                qtyType_v.setValue(srcRow, "modifyDate", DateLib.getEmptyTime());
                qtyType_v.setValue(srcRow, "modifyUid", (long) 0); // not set modifyUid

                // Only new quantity types bring their source rows: rows whose qtyTypeId equals the
                // exported tempId, for example 7, are copied with id 0 and still carry 7 until
                // they are remapped below.
                long qtyTypeId = qtyType.getLong(r, "tempId");
                for(int j = 1; j <= availSource.size(); j++){
                    // get qtyTypeId of each availSource in original row.
                    if(availSource.getLong(j, "qtyTypeId") == qtyTypeId){
                        // copy each row of qtyType in availSource.
                        srcRow = SqlTableLib.copyRow(j, availSource, availSource_v);
                        availSource_v.setValue(srcRow, "iRev", cacheAvailSource.getValue(1, "iRev"));
                        availSource_v.setValue(srcRow, "id", 0);
                    }
                }
            }else{
                // update original qty data.
                int srcRow = SqlTableLib.copyRow(r, qtyType, qtyType_v);
                qtyType_v.setValue(srcRow, "id", cacheQtyType.getValue(index, "id"));
            }
        }

        if(availType_v.size() > 0){
            StUpdateParam param = new StUpdateParam();
            param.setTableName("availtype");
            param.setData(availType_v);
            try {
                sqlTableEao.save(param);
            } catch (SQLException e) {
                CawLog.logException(e);
                return false;
            }
        }
        if(qtyType_v.size() > 0){
            StUpdateParam param = new StUpdateParam();
            param.setTableName("qtytype");
            param.setData(qtyType_v);
            try {
                sqlTableEao.save(param);

                // Rows saved with an empty footerKey get their id left-padded with spaces to six
                // characters, so id 42 becomes "    42".
                CawDs.getSqlResult("update qtytype set footerKey = lpad(id, 6, ' ') where footerKey = ''");
            } catch (SQLException e) {
                CawLog.logException(e);
                return false;
            }
        }

        // The tables are re-read after saving so that new rows show their assigned ids; this must
        // come before the tempId maps are built.
        cacheAvailType = CawDs.getSqlResult("select * from availtype where hId = 0 and id != 0");
        cacheQtyType = CawDs.getSqlResult("select * from qtytype where hId = 0 and id != 0");

        // get cache id map for footer table.
        HashMap<Long, Long> availTypeMap = new HashMap<Long, Long>(); // contain new useful id.
        HashMap<Long, Long> qtyTypeMap = new HashMap<Long, Long>();
        for(int r = 1; r <= availType.size(); r++){
            // get import availType exists or not in new cache table.
            int index = MacSqlTableLib.seek(cacheAvailType, new String[]{"code"}, availType, r);
            // seek returns a positive index for a match, so unmatched codes are left out of the
            // map.
            if(index > 0){
                availTypeMap.put(availType.getLong(r, "tempId"), cacheAvailType.getLong(index, "id"));
            }
        }
        for(int r = 1; r <= qtyType.size(); r++){
            // get import qtyType exists or not in new cache table.
            int index = MacSqlTableLib.seek(cacheQtyType, new String[]{"code"}, qtyType, r);
            if(index > 0){
                qtyTypeMap.put(qtyType.getLong(r, "tempId"), cacheQtyType.getLong(index, "id"));
            }
        }

        // fill up the footer id in availSource according to qtyTypeMap.
        for(int r = 1; r <= availSource_v.size(); r++){
            // qtyTypeId still holds the exported tempId here; for example 7 maps to a stored id of
            // 105, which also gives footerKey "   105".
            long qtyTypeId = qtyTypeMap.get(availSource_v.getLong(r, "qtyTypeId"));
            availSource_v.setValue(r, "qtyTypeId", qtyTypeId);
            availSource_v.setValue(r, "footerKey", StringLib.padl(qtyTypeId + "", 6, ' '));
        }

        if(availSource_v.size() > 0){
            StUpdateParam param = new StUpdateParam();
            param.setTableName("availsourceconf");
            param.setData(availSource_v);
            try {
                sqlTableEao.save(param);
            } catch (SQLException e) {
                CawLog.logException(e);
                return false;
            }
        }

        // reload the saved records into the entity and the cache.
        cacheAvailSource = CawDs.getSqlResult("select * from availsourceconf where hId = 0 and id != 0");
        // The entity tables are replaced by the full global tables, not only the exported rows.
        availType.clear();
        qtyType.clear();
        availSource.clear();

        SqlTableLib.append(availType, cacheAvailType);
        SqlTableLib.append(qtyType, cacheQtyType);
        SqlTableLib.append(availSource, cacheAvailSource);

        EntityLib.jsonToI18nField(entity, CawGlobal.getModule("availConf"));

        // The cache is updated, so a later export through fillupDto appends these refreshed
        // tables.
        CawCache.putObject("erp_availType", 0L, availType);
        CawCache.putObject("erp_qtyType", 0L, qtyType);
        CawCache.putObject("erp_availSource", 0L, availSource);

        // map the footer tables to the new availType / qtyType ids.
        long curUId = 0;
        if (CawContext.getUser() != null) {
            curUId = CawContext.getUser().getUid();
        }

        final long uId = curUId;

        Date dateTime = DateLib.getCurDate();
        // This relies on install having set beId on the main row before calling this method.
        long beId = entity.getMainData().getLong(1, "beId");
        SqlTable availtypeconf = entity.getData("availtypeconf");
        SqlTable availformulaconf = entity.getData("availformulaconf");
        for(int r = 1; r <= availtypeconf.size(); r++){
            availtypeconf.setValue(r, "beId", beId);
            // An availTypeId with no mapping is left as it is; only availtypeconf rows get the
            // modify date and user.
            if(availTypeMap.containsKey(availtypeconf.getLong(r, "availTypeId"))) {
                availtypeconf.setValue(r, "availTypeId", availTypeMap.get(availtypeconf.getLong(r, "availTypeId")));
            }
            availtypeconf.setValue(r, "modifyDate", dateTime);
            availtypeconf.setValue(r, "modifyUid", uId);
        }
        // Formula rows get beId and remapped availTypeId and qtyTypeId, each only when the map
        // holds the id.
        for(int r = 1; r <= availformulaconf.size(); r++){
            availformulaconf.setValue(r, "beId", beId);
            if(availTypeMap.containsKey(availformulaconf.getLong(r, "availTypeId"))) {
                availformulaconf.setValue(r, "availTypeId", availTypeMap.get(availformulaconf.getLong(r, "availTypeId")));
            }
            if(qtyTypeMap.containsKey(availformulaconf.getLong(r, "qtyTypeId"))) {
                availformulaconf.setValue(r, "qtyTypeId", qtyTypeMap.get(availformulaconf.getLong(r, "qtyTypeId")));
            }
        }
        return true;
    }

}
