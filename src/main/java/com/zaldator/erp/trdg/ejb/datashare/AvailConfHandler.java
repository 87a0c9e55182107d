/*
 * Installs shared availability configuration into a business entity, and adds the cached
 * availability type, quantity type and availability source lookup tables to each exported entity.
 * On export, fillupDto appends the cached lookup rows to each entity. On import, restoreDsDto
 * drops the availType and qtyType dependencies. install then stamps the target beId, remaps
 * location lists and calls genFkTableRecord. That method inserts lookup rows whose code the cache
 * lacks, reloads the tables, rewrites the cache, and re-points the entity's conf tables at the new
 * ids. It saves through sqlTableEao, which initSqlTableEJB must set first.
 */
package com.zaldator.erp.trdg.ejb.datashare;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StReadParam;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.datashare.DataShareDto;
import com.zaldator.core.share.datashare.DsBaseDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.datashare.BeSettingDsBaseHandler;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.datashare.AvailConfShareDto;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvailConfHandler extends BeSettingDsBaseHandler {

    /**
     * Set by initSqlTableEJB at the start of install and null until then. If the lookup throws,
     * the field is not assigned, because the exception is only logged.
     */
    protected SqlTableCurdEAO sqlTableEao;

    /**
     * Get DTO class.
     * @return Class<?>
     */
    public Class<?> getDtoClass() {
        return AvailConfShareDto.class;
    }

    /**
     * Runs on each install call. A lookup failure is logged and not rethrown.
     */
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
        // Returns before touching the cache for DTOs with no keys and for DTOs of another type.
        if (dto.getKeys().isEmpty()) return;
        if (!(dto instanceof AvailConfShareDto))
            return;

        // append the cached lookup data to each entity
        for (SqlEntity entity : dto.getEntitys().values()) {
            // The cached tables are read under key 0 for each entity, so every entity gets the
            // same global lookup rows appended to its own availtype, qtytype and availsourceconf
            // tables.
            SqlTable cacheAvailType = (SqlTable)CawCache.getObject("erp_availType", 0l);
            SqlTableLib.append(entity.getData("availtype"), cacheAvailType);

            SqlTable cacheQtyType = (SqlTable)CawCache.getObject("erp_qtyType", 0l);
            SqlTableLib.append(entity.getData("qtytype"), cacheQtyType);

            SqlTable cacheAvailSource = (SqlTable)CawCache.getObject("erp_availSource", 0l);
            SqlTableLib.append(entity.getData("availsourceconf"), cacheAvailSource);
        }
    }

    /**
     * Called when unpacking DsDto.
     */
    @Override
    public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
        DsBaseDto dto = super.restoreDsDto(beId, entryObj);
        // Removes the availType and qtyType entries from each export key's dependencies.
        // genFkTableRecord later matches those rows by code against the database instead.
        if (dto.getKeys() != null && !dto.getKeys().isEmpty()) {
            for (DsExportDto exDto : dto.getKeys().values()) {
                exDto.getDepends().remove("availType");
                exDto.getDepends().remove("qtyType");
            }
        }
        return dto;
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList,
            Map<String, Map<Long, Long>> depMapping) {
        // Only AvailConfShareDto input is reworked here. Any other DTO goes straight to the base
        // install.
        if (dsDto != null && dsDto instanceof AvailConfShareDto) {
            SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
            // Without a global setting row for the business entity, every install entry is
            // answered with a not-configured message before anything is read or written.
            if (beFile == null || beFile.size() == 0)
                return DataShareUtil.msgConfNotSet(insList);

            initSqlTableEJB();

            // Reads the dept row whose id equals beId and copies its code and desc onto every
            // export key. beId is a long, so the condition is a plain number.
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

            for (SqlEntity entity : dsDto.getEntitys().values()) {
                // The main row gets the installing beId before setOldBeRecordField runs, and
                // before genFkTableRecord reads beId back from it.
                entity.getMainData().setValue(1, "beId", beId);
                setOldBeRecordField(beId, "availConf", entity);

                SqlTable qtyType = entity.getData("qtytype");
                // Location and location type lists hold exported ids, which getDepMappStr rewrites
                // through the loc and loctype maps of depMapping. Empty lists are left as they
                // are.
                for (int i = 1; i <= qtyType.size(); i++) {
                    if (!StringLib.isEmpty(qtyType.getValueStr(i, "locList"))) {
                        qtyType.setValue(i,"locList", getDepMappStr(depMapping, "loc", qtyType.getValueStr(i, "locList")));
                    }
                    if (!StringLib.isEmpty(qtyType.getValueStr(i, "locTypeList"))) {
                        qtyType.setValue(i,"locTypeList", getDepMappStr(depMapping, "loctype", qtyType.getValueStr(i, "locTypeList")));
                    }

                    // This is checked after the remap. A row with depLocType "specific" and an
                    // empty locTypeList gets depLocType "". A row with a non-empty list keeps
                    // "specific".
                    if (qtyType.getValueStr(i, "depLocType").equals("specific")
                            && qtyType.getValueStr(i, "locTypeList").isEmpty()) {
                        qtyType.setValue(i, "depLocType", "");
                    }
                }

                // After the first entity, depMapping is null both for any later entity in this
                // loop and for super.install.
                genFkTableRecord(entity);
                // already updated the path to dto, should not update anymore
                depMapping = null;
            }

        }
        return super.install(beId, dsDto, insList, depMapping);
    }

    /**
     * Works in three stages: insert lookup rows whose code is absent from the cache, reload the
     * tables to map exported ids to stored ids by code, then rewrite the cache and the entity's
     * conf rows. It needs sqlTableEao set and the three cache entries present.
     */
    private void genFkTableRecord(SqlEntity entity) {
        SqlTable cacheAvailType = (SqlTable)CawCache.getObject("erp_availType", 0l);
        SqlTable cacheQtyType = (SqlTable)CawCache.getObject("erp_qtyType", 0l);
        SqlTable cacheAvailSource = (SqlTable)CawCache.getObject("erp_availSource", 0l);

        SqlTable availType = entity.getData("availtype");
        SqlTable qtyType = entity.getData("qtytype");
        SqlTable availSource = entity.getData("availsourceconf");

        // Empty tables with the cached column layout. Only the rows copied into them are saved.
        SqlTable availType_v = cacheAvailType.genEmptyTable();
        SqlTable qtyType_v = cacheQtyType.genEmptyTable();
        SqlTable availSource_v = cacheAvailSource.genEmptyTable();

        // seek returns -1 when no cached row has the same code, and only those rows are copied.
        // Each copy's id is reset to 0 and takes the iRev of the cache's first row.
        for (int i = 1; i <= availType.size(); i++) {
            int index = MacSqlTableLib.seek(cacheAvailType,
                    new String[] { "code" }, availType, i);
            if (index == -1) {
                int srcRow = SqlTableLib.copyRow(i, availType, availType_v);
                availType_v.setValue(srcRow, "iRev", cacheAvailType.getValue(1, "iRev"));
                availType_v.setValue(srcRow, "id", 0);
                availType_v.setValue(srcRow, "sysUse", 0);
                availType_v.setValue(srcRow, "expiredUid", 0l);
            }
        }

        for (int i = 1; i <= qtyType.size(); i++) {
            int index = MacSqlTableLib.seek(cacheQtyType,
                    new String[] { "code" }, qtyType, i);
            // An inserted quantity type is marked standard, with empty beList and footerKey. The
            // update statement after the save fills in footerKey.
            if (index == -1) {
                int srcRow = SqlTableLib.copyRow(i, qtyType, qtyType_v);
                qtyType_v.setValue(srcRow, "iRev", cacheQtyType.getValue(1, "iRev"));
                qtyType_v.setValue(srcRow, "id", 0);
                qtyType_v.setValue(srcRow, "sysUse", 0);
                qtyType_v.setValue(srcRow, "isStandard", 1);
                qtyType_v.setValue(srcRow, "beList", "");
                qtyType_v.setValue(srcRow, "footerKey", "");
                qtyType_v.setValue(srcRow, "expiredUid", 0l);
                qtyType_v.setValue(srcRow, "modifyDate", DateLib.getEmptyTime());
                qtyType_v.setValue(srcRow, "modifyUid", 0l);

                long qtyTypeId = qtyType.getLong(i, "id");

                // Sources are carried over only with a quantity type being inserted. Here they
                // keep the exported qtyTypeId, which is replaced once the stored ids are known.
                for (int j = 1; j <= availSource.size(); j++) {
                    if (availSource.getLong(j, "qtyTypeId") == qtyTypeId) {
                        srcRow = SqlTableLib.copyRow(j, availSource, availSource_v);
                        availSource_v.setValue(srcRow, "iRev", cacheAvailSource.getValue(1, "iRev"));
                        availSource_v.setValue(srcRow, "id", 0);
                    }
                }
            }

        }
        // For availtype and qtytype, a save failure is logged and rethrown as a RuntimeException,
        // which ends the install before any ids are remapped.
        if (availType_v.size() > 0) {
            StUpdateParam param = new StUpdateParam();
            param.setTableName("availtype");
            param.setData(availType_v);
            try {
                sqlTableEao.save(param);
            } catch (SQLException e) {
                CawLog.logException(e);
                throw new RuntimeException(e);
            }
        }

        if (qtyType_v.size() > 0) {
            StUpdateParam param = new StUpdateParam();
            param.setTableName("qtytype");
            param.setData(qtyType_v);
            try {
                sqlTableEao.save(param);
                // Sets footerKey to the id left-padded with spaces to six characters, so id 42
                // gives "    42". It applies to every qtytype row whose footerKey is empty, not
                // only the rows just saved.
                CawDs.getSqlResult("update qtytype set footerKey = lpad(id, 6, ' ') "
                        + "where footerKey = ''");
            } catch (SQLException e) {
                CawLog.logException(e);
                throw new RuntimeException(e);
            }
        }

        // Reloads both tables from the database so newly inserted rows appear with their stored
        // ids. The cached copies still hold the rows from before the insert.
        cacheAvailType = CawDs.getSqlResult(
                "select * from availtype where hId = 0 and id != 0");
        cacheQtyType = CawDs.getSqlResult(
                "select * from qtytype where hId = 0 and id != 0");

        // Maps each exported id to the id of the stored row with the same code. For example,
        // exported qtytype id 7 whose code is found at reloaded row 3 with id 15 gives 7 -> 15. A
        // positive index counts as found.
        HashMap<Long, Long> availTypeMap = new HashMap<>();
        HashMap<Long, Long> qtyTypeMap = new HashMap<>();
        for (int i = 1; i <= availType.size(); i++) {
            int index = MacSqlTableLib.seek(cacheAvailType,
                    new String[] { "code" }, availType, i);
            if (index > 0) {
                availTypeMap.put(availType.getLong(i, "id"), cacheAvailType.getLong(index, "id"));
            }
        }
        for (int i = 1; i <= qtyType.size(); i++) {
            int index = MacSqlTableLib.seek(cacheQtyType,
                    new String[] { "code" }, qtyType, i);
            if (index > 0) {
                qtyTypeMap.put(qtyType.getLong(i, "id"), cacheQtyType.getLong(index, "id"));
            }
        }

        for (int i = 1; i <= availSource_v.size(); i++) {
            // Each copied source belongs to a qty type inserted above; a failed insert has thrown.
            long qtyTypeId = qtyTypeMap.get(availSource_v.getLong(i, "qtyTypeId"));
            availSource_v.setValue(i, "qtyTypeId", qtyTypeId);
            // Gives the source footerKey the same six-character padding as the quantity types,
            // built from the new quantity type id.
            availSource_v.setValue(i, "footerKey", StringLib.padl(qtyTypeId + "", 6, ' '));
        }
        // A failed source save is only logged, so the install continues and the reload below
        // returns whatever was stored.
        if (availSource_v.size() > 0) {
            StUpdateParam param = new StUpdateParam();
            param.setTableName("availsourceconf");
            param.setData(availSource_v);
            try {
                sqlTableEao.save(param);
            } catch (SQLException e) {
                CawLog.logException(e);
            }
        }

        cacheAvailSource = CawDs.getSqlResult(
                "select * from availsourceconf where hId = 0 and id != 0");

        // The entity's own lookup tables are emptied and refilled from the reloaded rows, so they
        // carry the database state instead of the exported rows.
        availType.clear();
        qtyType.clear();
        availSource.clear();
        SqlTableLib.append(availType, cacheAvailType);
        SqlTableLib.append(qtyType, cacheQtyType);
        SqlTableLib.append(availSource, cacheAvailSource);

        // Converts the entity's JSON text fields to i18n fields using the availConf module
        // metadata before the tables are cached.
        EntityLib.jsonToI18nField(entity, CawGlobal.getModule("availConf"));

        // These same table objects replace the cache entries under key 0 that fillupDto and the
        // next install read.
        CawCache.putObject("erp_availType", 0l, availType);
        CawCache.putObject("erp_qtyType", 0l, qtyType);
        CawCache.putObject("erp_availSource", 0l, availSource);

        // follow the new avail type and qty type IDs
        long beId = entity.getMainData().getLong(1, "beId");
        SqlTable availtypeconf = entity.getData("availtypeconf");
        SqlTable availformulaconf = entity.getData("availformulaconf");

        // Each availtypeconf and availformulaconf row gets the installing beId and the mapped ids.
        // An id with no mapping stays as exported. Only availtypeconf also has its modify date and
        // user cleared.
        for (int i = 1; i <= availtypeconf.size(); i++) {
            availtypeconf.setValue(i, "beId", beId);
            if (availTypeMap.containsKey(availtypeconf.getLong(i, "availTypeId")))
                availtypeconf.setValue(i, "availTypeId", availTypeMap.get(availtypeconf.getLong(i, "availTypeId")));
            availtypeconf.setValue(i, "modifyDate", DateLib.getEmptyTime());
            availtypeconf.setValue(i, "modifyUid", 0l);
        }
        for (int i = 1; i <= availformulaconf.size(); i++) {
            availformulaconf.setValue(i, "beId", beId);
            if (availTypeMap.containsKey(availformulaconf.getLong(i, "availTypeId")))
                availformulaconf.setValue(i, "availTypeId", availTypeMap.get(availformulaconf.getLong(i, "availTypeId")));
            if (qtyTypeMap.containsKey(availformulaconf.getLong(i, "qtyTypeId")))
                availformulaconf.setValue(i, "qtyTypeId", qtyTypeMap.get(availformulaconf.getLong(i, "qtyTypeId")));
        }
    }

}
