/*
 * Prepares flow-account-source settings for installation into a target business entity, then hands
 * them to the base installer. `install` first stops, returning a not-configured message for every
 * entry, when the entity has no global setting. It does the same when a voucher already refers to
 * an account definition. Otherwise it copies the entity's department code and description into
 * every exported key and points each entity's main data at the target. It then filters the
 * `bsflowaccsource` rows by whether their module is registered. `initSqlTableEJB` must run before
 * the `sqlTableEao` reads, which `install` ensures.
 */
package com.zaldator.erp.ac.ejb.datashare;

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
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.share.datashare.BsFlowAccSourceShareDto;
import com.zaldator.erp.core.ejb.datashare.BeSettingDsBaseHandler;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.List;
import java.util.Map;

public class BsFlowAccSourceHandler extends BeSettingDsBaseHandler {

    /**
     * Protected field, so it is null until `initSqlTableEJB` assigns it at the start of an install
     * pass.
     */
    protected SqlTableCurdEAO sqlTableEao;

    public Class<?> getDtoClass() {
        return BsFlowAccSourceShareDto.class;
    }

    /**
     * Looks the curd bean up through JNDI on every install; a failed lookup is only logged, so the
     * field keeps whatever value it had before.
     */
    private void initSqlTableEJB() {
        try {
            sqlTableEao =
                    JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
        } catch (Exception e) {
            CawLog.logException(e);
        }
    }

    @Override
    public void fillupDto(DsBaseDto dto, DataShareDto dsDto) {
        super.fillupDto(dto, dsDto);
        // With no keys produced by the base class there is nothing further to handle.
        if (dto.getKeys().isEmpty()) return;

        if (!(dto instanceof BsFlowAccSourceShareDto)) return;
    }

    @Override
    public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
        return super.restoreDsDto(beId, entryObj);
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList,
                                       Map<String, Map<Long, Long>> depMapping) {
        // A null DTO or any other DTO type skips all preparation and goes straight to the base
        // install.
        if (dsDto != null && dsDto instanceof BsFlowAccSourceShareDto) {
            SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
            // Without a global setting row for this entity, every entry in `insList` gets the
            // not-configured message and nothing is installed.
            if (beFile == null || beFile.size() == 0) {
                return DataShareUtil.msgConfNotSet(insList);
            }
            initSqlTableEJB();
            StReadParam param = new StReadParam();
            param.setTableName("maint");
            param.setSimpleCond(" accdfId != 0 and beId = " + beId);
            // One row is enough, since the check only needs to know that some voucher for this
            // entity already carries a non-zero `accdfId`.
            param.setRowLimit(1);
            SqlTable maint = sqlTableEao.read(param);
            if (maint != null && maint.size() > 0) {
                return DataShareUtil.msgConfNotSet(insList, CawGlobal.getMess("ce01_ac.voucherExists"));
            }
            param = new StReadParam();
            param.setTableName("dept");
            param.setSimpleCond(" id in (" + beId + ")");
            SqlTable deptInfo = sqlTableEao.read(param);

            if (deptInfo != null && deptInfo.size() > 0) {
                // Row 1 of the department read for this entity supplies the code and description
                // written onto the key of every exported entry.
                for (DsExportDto expDto : dsDto.getKeys().values()) {
                    expDto.getKey().setCode(deptInfo.getValueStr(1, "code"));
                    expDto.getKey().setDesc(deptInfo.getValueStr(1, "desc"));
                }
            }

            for (SqlEntity entity : dsDto.getEntitys().values()) {

            	// Row 1 of the main data is re-pointed to the target entity before the base class
            	// saves it.
            	entity.getMainData().setValue(1, "beId", beId);
                setOldBeRecordField(beId,"bsFlowAccSource",entity);

                final SqlTable bsflowaccsource = entity.getData("bsflowaccsource");

                // rows whose module is not installed are removed; the rest are moved to this business entity
                ITableDelete delete = new TableDeleteAdapter(bsflowaccsource) {
                    @Override
                    public boolean condition() {

                        // A module name with no registered module gives status true. For example,
                        // a row for a module not loaded here is dropped, while a row for a loaded
                        // module is kept and takes the target `beId`.
                        String moduleName = bsflowaccsource.getValueStr(srcRow, "module");
                        boolean status = CawGlobal.getModule(moduleName) == null;

                        if (!status) {
                            bsflowaccsource.setValue(srcRow, "beId", beId);
                        }

                        // The audit fields are reset on every row checked, dropped or kept, so
                        // kept rows do not carry the source's modify date and user.
                        bsflowaccsource.setValue(srcRow, "modifyDate", DateLib.getEmptyTime());
                        bsflowaccsource.setValue(srcRow, "modifyUid", 0L);

                        return status;
                    }
                };
                delete.action();
            }
        }
        // Reached for every DTO, whether or not the preparation above ran.
        return super.install(beId,dsDto, insList, depMapping);
    }
}
