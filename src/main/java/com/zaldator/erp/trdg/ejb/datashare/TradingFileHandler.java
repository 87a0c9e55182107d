/*
 * Installs a shared trading-setting package into the target beId. If the target has no global
 * setting, it returns the not-set message. Otherwise it relabels export keys with the target
 * dept's code and desc. It copies decimal and allowNs values from the target's trading setting,
 * choosing them by module status flags, and drops child rows whose module is not registered. Rows
 * in priceorigin and descorigin are kept only if their footerKey was kept in moduleorigin.
 */
package com.zaldator.erp.trdg.ejb.datashare;

import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StReadParam;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.datashare.DsBaseDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.datashare.BeSettingDsBaseHandler;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.datashare.TradingFileShareDto;
import com.zaldator.erp.trdg.share.interfaces.local.CommonLocal;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TradingFileHandler extends BeSettingDsBaseHandler {
    /**
     * Both lookups happen in initSqlTableEJB; failures are logged and leave the field null.
     */
    protected SqlTableCurdEAO sqlTableEao;
    protected CommonLocal commonLocal;

    @Override
    public Class<?> getDtoClass() {
        return TradingFileShareDto.class;
    }

    private void initSqlTableEJB() {
        try {
            this.sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
        } catch (Exception e) {
            CawLog.logException(e);
        }
        try {
            // The CommonLocal bean is found by its explicit JNDI name, not by interface alone.
            this.commonLocal = JNDILocator.getInstance().lookupEJB("ce01_trdg/CommonEJB", CommonLocal.class);
        } catch (Exception e) {
            CawLog.logException(e);
        }
    }

    @Override
    public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
        return super.restoreDsDto(beId, entryObj);
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping) {
        // Unlike the stock handler, a missing trading setting does not stop the install here.
        if (dsDto != null && dsDto instanceof TradingFileShareDto) {
            SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
            if (beFile == null || beFile.size() == 0) {
                return DataShareUtil.msgConfNotSet(insList);
            }

            initSqlTableEJB();
            SqlTable tradingFile = TradeUtil.getTradingSettingData(beId);
            // This returns the target's status flags, which decide below which decimal groups are
            // copied.
            SqlTable qtyDeci = commonLocal.check_qtydeci_status(beId);
            StReadParam param = new StReadParam();
            param.setTableName("dept");
            param.setSimpleCond(" id in (" + beId + ")");

            SqlTable deptInfo = sqlTableEao.read(param);
            // The target dept's code and desc replace the key labels on every export entry.
            if (deptInfo != null && deptInfo.size() > 0) {
                for (DsExportDto expDto : dsDto.getKeys().values()) {
                    expDto.getKey().setCode(deptInfo.getValueStr(1, "code"));
                    expDto.getKey().setDesc(deptInfo.getValueStr(1, "desc"));
                }
            }
            for (SqlEntity   entity : dsDto.getEntitys().values()) {
                entity.getMainData().setValue(1, "beId", beId);
                setOldBeRecordField(beId, dsDto.getModuleType(), entity);
                // When the status table is empty, the shipped decimals and allowNs stay as they
                // are.
                if (qtyDeci != null && qtyDeci.size() > 0) {
                    // allowNs is copied only when phyStockStatus is set and the target already
                    // allows it.
                    if (qtyDeci.getBoolean(1, "phyStockStatus") && tradingFile.getBoolean(1, "allowNs")) {
                        entity.getMainData().setValue(1, "allowNs", tradingFile.getInteger(1, "allowNs"));
                    }

                    // Either the sales flag or the purchase flag is enough to take the target's
                    // unit-price and quantity decimals.
                    if (qtyDeci.getBoolean(1, "salesStatus") || qtyDeci.getBoolean(1, "purchaseStatus")) {
                        entity.getMainData().setValue(1, "upDeci", tradingFile.getInteger(1, "upDeci"));
                        entity.getMainData().setValue(1, "qtyDeci", tradingFile.getInteger(1, "qtyDeci"));
                    }

                    // When stockStatus is set, stock-side decimals come from the target: ucDeci
                    // and qtyStkDeci.
                    if (qtyDeci.getBoolean(1, "stockStatus")) {
                        entity.getMainData().setValue(1, "ucDeci", tradingFile.getInteger(1, "ucDeci"));
                        entity.getMainData().setValue(1, "qtyStkDeci", tradingFile.getInteger(1, "qtyStkDeci"));
                    }
                }

                // The keys come from moduleorigin rows that survive. moduleorigin must be pruned
                // first, because priceorigin and descorigin are filtered against these keys and
                // would lose every row with an empty set.
                Set<String> footerKeySet = new HashSet<>();
                SqlTable moduleorigin = entity.getData("moduleorigin");
                ITableDelete delete = new TableDeleteAdapter(moduleorigin) {
                    @Override
                    public boolean condition() {
                        String moduleName = moduleorigin.getValueStr(srcRow, "module");
                        // A row is dropped when its module is not registered; kept rows are
                        // retargeted and their footerKey is recorded.
                        boolean status = CawGlobal.getModule(moduleName) == null;
                        if (!status) {
                            moduleorigin.setValue(srcRow, "beId", beId);
                            footerKeySet.add(moduleorigin.getValueStr(srcRow, "footerKey"));
                        }
                        return status;
                    }
                };
                delete.action();

                SqlTable priceorigin = entity.getData("priceorigin");
                // For example, if the surviving keys are {A, B}, a priceorigin row with key C is
                // dropped.
                delete = new TableDeleteAdapter(priceorigin) {
                    @Override
                    public boolean condition() {
                        return !footerKeySet.contains(priceorigin.getValueStr(srcRow, "footerKey"));
                    }
                };
                delete.action();

                SqlTable descorigin = entity.getData("descorigin");
                delete = new TableDeleteAdapter(descorigin) {
                    @Override
                    public boolean condition() {
                        return !footerKeySet.contains(descorigin.getValueStr(srcRow, "footerKey"));
                    }
                };
                delete.action();

                SqlTable moduletran = entity.getData("moduletran");
                // moduletran and trdgfooter use the same registered-module filter, with beId set
                // on the rows they keep.
                delete = new TableDeleteAdapter(moduletran) {
                    @Override
                    public boolean condition() {
                        String moduleName = moduletran.getValueStr(srcRow, "module");
                        boolean status = CawGlobal.getModule(moduleName) == null;
                        if (!status) {
                            moduletran.setValue(srcRow, "beId", beId);
                        }
                        return status;
                    }
                };
                delete.action();

                SqlTable trdgfooter = entity.getData("trdgfooter");
                delete = new TableDeleteAdapter(trdgfooter) {
                    @Override
                    public boolean condition() {
                        String moduleName = trdgfooter.getValueStr(srcRow, "module");
                        boolean status = CawGlobal.getModule(moduleName) == null;
                        if (!status) {
                            trdgfooter.setValue(srcRow, "beId", beId);
                        }
                        return status;
                    }
                };
                delete.action();
            }
        }
        // The base install then processes the pruned DTO.
        return super.install(beId, dsDto, insList, depMapping);
    }
}
