/*
 * Shares freeze configuration between business entities. On export, fillupDto adds the cached
 * frozen-type list to every entity. On install, it requires the target's global setting and
 * relabels export keys with the target department's code and description. It then binds each
 * entity to the target beId and merges its frozen types into the shared table before the inherited
 * install runs. Frozen types live in the cache under erp_frozenType with key 0, and
 * genFkTableRecord reloads that cache after saving new types.
 */
package com.zaldator.erp.core.ejb.datashare;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StReadParam;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.datashare.DataShareDto;
import com.zaldator.core.share.datashare.DsBaseDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.datashare.FrozenConfShareDto;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class FrozenConfHandler extends BeSettingDsBaseHandler {

    /**
     * Set by initSqlTableEJB, which install calls before any read or save; genFkTableRecord relies
     * on it already being set.
     */
    protected SqlTableCurdEAO sqlTableEao;

    private void initSqlTableEJB() {
        try {
            sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
        } catch (Exception e) {
            CawLog.logException(e);
        }
    }

    public Class<?> getDtoClass() {
        return FrozenConfShareDto.class;
    }

    @Override
    public void fillupDto(DsBaseDto dto, DataShareDto dsDto) {
        super.fillupDto(dto, dsDto);

        if (dto.getKeys().isEmpty()) {
            return;
        }
        if (!((Object) dto instanceof FrozenConfShareDto)) {
            return;
        }

        for (SqlEntity entity : dto.getEntitys().values()) {
            SqlTable cacheFrozenType = (SqlTable) CawCache.getObject("erp_frozenType", 0L);
            SqlTableLib.append(entity.getData("frozentype"), cacheFrozenType);
        }

    }

    @Override
    public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
        DsBaseDto dto = super.restoreDsDto(beId, entryObj);

        return dto;
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping) {

        if (dsDto != null && (Object) dsDto instanceof FrozenConfShareDto) {
            SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
            if (beFile == null || beFile.size() == 0) {
                return DataShareUtil.msgConfNotSet(insList);
            }

            // check dept
            initSqlTableEJB();
            StReadParam param = new StReadParam();
            param.setTableName("dept");
            // The department whose id equals beId supplies the code and desc written into every
            // export key; if no such department is found, the keys keep their values.
            param.setSimpleCond(" id in (" + beId + ")");
            SqlTable deptInfo = sqlTableEao.read(param);
            if (deptInfo != null && deptInfo.size() > 0) {
                for (DsExportDto expDto : dsDto.getKeys().values()) {
                    expDto.getKey().setCode(deptInfo.getValueStr(1, "code"));
                    expDto.getKey().setDesc(deptInfo.getValueStr(1, "desc"));
                }
            }

            for (SqlEntity entity : dsDto.getEntitys().values()) {
                entity.getMainData().setValue(1, "beId", beId);
                setOldBeRecordField(beId, "frozenType", entity);
                genFkTableRecord(entity);
            }
        }

        return super.install(beId, dsDto, insList, depMapping);
    }
    /**
     * Merges the entity's frozentype rows with the shared cache: codes not yet cached are prepared
     * as new records, what remains after the delete pass is saved, and the table is then replaced
     * by the whole cache.
     */
    private void genFkTableRecord(SqlEntity entity) {
        int iRev = 0;
        List<String> frozenTypeList = ListLib.newList();
        SqlTable cacheFrozenType = (SqlTable) CawCache.getObject("erp_frozenType", 0L);
        for (int rec = 1; rec <= cacheFrozenType.size(); rec++) {
            // iRev is read from the cache's first row on each pass, so curIRev is that row's
            // value, or 0 when the cache is empty.
            iRev = cacheFrozenType.getInteger(1, "iRev");
            String code = cacheFrozenType.getValueStr(rec, "code");
            if (!frozenTypeList.contains(code)) {
                frozenTypeList.add(code);
            }
        }

        final int curIRev = iRev;

        SqlTable frozenType = entity.getData("frozentype");
        ITableDelete delete = new TableDeleteAdapter(frozenType) {
            public boolean condition() {
                // Called per row at srcRow; a code not yet cached gets the cached iRev and id 0 so
                // the save treats it as a new record, and the result is true only for codes
                // already cached.
                boolean status = frozenTypeList.contains(
                        frozenType.getValueStr(srcRow, "code"));
                if (!status) {
                    frozenType.setValue(srcRow, "iRev", curIRev);
                    frozenType.setValue(srcRow, "id", 0);
                }
                return status;
            }
        };
        delete.action();

        // Saving is skipped when no rows remain, which leaves the cache untouched.
        if (frozenType.size() > 0) {
            StUpdateParam param = new StUpdateParam();
            param.setTableName("frozentype");
            param.setData(frozenType);

            Long id = 0L;
            try {
                id = sqlTableEao.save(param);
            } catch (SQLException e) {
                CawLog.logException(e);
                // A failed save is rethrown unchecked, so the install stops instead of continuing
                // with an unsaved frozen-type list.
                throw new IllegalStateException(e);
            }
            // An id of 0 means nothing was saved, and then the cache is left as it was.
            if (id != 0) {
                // Reloads all top-level frozen types (hId 0, non-zero id) so the cache includes
                // the rows just saved.
                SqlTable frozenTypeCache = CawDs.getSqlResult("select * from frozentype where hId = 0 and id != 0");
                CawCache.putObject("erp_frozenType", 0L, frozenTypeCache);
            }
        }

        // The entity ends up carrying the full cached list, whether or not anything was saved.
        frozenType.clear();
        SqlTableLib.append(frozenType, (SqlTable) CawCache.getObject("erp_frozenType", 0L));
    }
}
