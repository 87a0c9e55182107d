/*
 * Installs shared lot number settings into a business entity, but only after checking that the
 * entity has a global setting and uses lot numbers. For each entity, install stamps the target
 * beId and raises the numeric attribute decimal places to at least the cached main setting's
 * values. It then removes lotnoconf rows whose module fails TradeUtil.checkInventoryModule, and
 * blanks any lotnoattrdef source that names no registered module. restoreDsDto only delegates to
 * the base handler.
 */
package com.zaldator.erp.trdg.ejb.datashare;

import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StReadParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.datashare.DsBaseDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.datashare.BeSettingDsBaseHandler;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.datashare.LotnoConfShareDto;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.util.List;
import java.util.Map;

public class LotnoConfHandler extends BeSettingDsBaseHandler {

    protected SqlTableCurdEAO sqlTableEao;

    /**
     * Get DTO class.
     * @return Class<?>
     */
    public Class<?> getDtoClass() {
        return LotnoConfShareDto.class;
    }

    private void initSqlTableEJB() {
        try {
            sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
        } catch (Exception e) {
            CawLog.logException(e);
        }
    }

    @Override
    public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
        return super.restoreDsDto(beId, entryObj);
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList,
            Map<String, Map<Long, Long>> depMapping) {
        if (dsDto != null && dsDto instanceof LotnoConfShareDto) {
            SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
            if (beFile == null || beFile.size() == 0)
                return DataShareUtil.msgConfNotSet(insList);
            // check if use Lot No.
            if (!TradeUtil.getUseLotno(beId))
                return DataShareUtil.msgConfNotSet(insList, CawGlobal.getMess("ce01_trdg.notUseLotno")
                        .replace("%module%", CawGlobal.getMess("ce01_core.beGlobalSetting")));

            // Cached per business entity, with the first table of the list used as the main
            // setting. When the entry is null, the exported decimal places are kept unchanged.
            List<SqlTable> lotnoConfList = (List<SqlTable>) CawCache.getObject("trdg_lotnoConf", beId);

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

            for (SqlEntity entity : dsDto.getEntitys().values()) {
                entity.getMainData().setValue(1, "beId", beId);
                // Uses the DTO's module type, rather than a fixed module name, for the old-record
                // lookup.
                setOldBeRecordField(beId, dsDto.getModuleType(), entity);
                // keep the larger decimal places of the cached main lot no. setting
                if (lotnoConfList != null) {
                    SqlTable catch_mainlotnoconf = lotnoConfList.get(0);
                    for (int i = 1; i<=TradeStaticVar.numLotnoAttr; i++) {
                        // Compared attribute by attribute from 1 to numLotnoAttr. A cached 4
                        // against an imported 2 sets 4, while a cached 2 against an imported 4
                        // keeps 4.
                        if (catch_mainlotnoconf.getInteger(1, "numAttr" + i + "Deci") > entity.getMainData().getInteger(1, "numAttr" + i + "Deci"))
                            entity.getMainData().setValue(1, "numAttr" + i + "Deci", catch_mainlotnoconf.getInteger(1, "numAttr" + i + "Deci"));
                    }
                }

                SqlTable lotnoconf = entity.getData("lotnoconf");

                // Rows whose module fails the inventory check for this business entity are
                // deleted. Kept rows get the target beId.
                ITableDelete delete = new TableDeleteAdapter(lotnoconf) {

                    public boolean condition() {
                        String moduleName = lotnoconf.getValueStr(srcRow, "module");
                        boolean status = !TradeUtil.checkInventoryModule(beId, moduleName);
                        if (!status) {
                            lotnoconf.setValue(srcRow, "beId", beId);
                        }
                        return status;
                    }
                };
                delete.action();

                SqlTable lotnoassconf = entity.getData("lotnoassconf");
                // Association rows are re-pointed at the installing entity without any filtering.
                for (int i = 1; i <= lotnoassconf.size(); i++) {
                    lotnoassconf.setValue(i, "beId", beId);
                }

                SqlTable lotnoattrdef = entity.getData("lotnoattrdef");
                for (int i = 1; i <= lotnoattrdef.size(); i++) {
                    String source = lotnoattrdef.getValueStr(i, "source");
                    Module module = CawGlobal.getModule(source);
                    // An empty source stays empty. A non-empty source naming a module that is not
                    // registered is set to "", and every row gets the target beId.
                    if (!source.isEmpty() && module == null) {
                        lotnoattrdef.setValue(i, "source", "");
                    }
                    lotnoattrdef.setValue(i, "beId", beId);
                }

            }
        }
        return super.install(beId, dsDto, insList, depMapping);
    }
}
