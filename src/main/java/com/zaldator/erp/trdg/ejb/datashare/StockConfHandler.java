/*
 * Installs a shared stock-configuration package into the target beId. The first step is to refuse
 * with a "configuration not set" message when the target has no global setting or no trading
 * setting. Next the export keys are relabelled with the target dept's code and desc. Each entity
 * is then retargeted to beId: audit uids are reset and decimal places are raised to the trading
 * setting. The stockconf and costsetting rows whose module fails the inventory check are pruned,
 * and the cleaned DTO goes to the base install.
 */
package com.zaldator.erp.trdg.ejb.datashare;

import com.zaldator.CawContext;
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
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.datashare.BeSettingDsBaseHandler;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.datashare.StockConfShareDto;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.util.List;
import java.util.Map;

public class StockConfHandler extends BeSettingDsBaseHandler {
    /**
     * Filled by initSqlTableEJB; a failed lookup is only logged, so it then stays null.
     */
    protected SqlTableCurdEAO sqlTableEao;

    @Override
    public Class<?> getDtoClass() {
        return StockConfShareDto.class;
    }

    /**
     * Looked up on each install call rather than at construction.
     */
    private void initSqlTableEJB() {
        try {
            this.sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
        } catch (Exception e) {
            CawLog.logException(e);
        }
    }

    /**
     * Adds no behaviour; the base class rebuilds the DTO unchanged.
     */
    @Override
    public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
        return super.restoreDsDto(beId, entryObj);
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping) {
        if (dsDto != null && dsDto instanceof StockConfShareDto) {
            SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
            // Without a global setting nothing is installed, and every entry in insList gets the
            // generic not-set message.
            if (beFile == null || beFile.size() == 0) {
                return DataShareUtil.msgConfNotSet(insList);
            }

            SqlTable tradingFile = TradeUtil.getTradingSettingData(beId);
            // This message names the trading setting module in the translated not-set text.
            if (tradingFile == null || tradingFile.size() == 0) {
                return DataShareUtil.msgConfNotSet(insList,
                        CawGlobal.getMess("ce01_core.confNotSet").replace("%module%", CawGlobal.getMess("ce01_trdg.tradingSetting")));
            }

            initSqlTableEJB();
            StReadParam param = new StReadParam();
            param.setTableName("dept");
            // Reads the dept row whose id equals the target beId.
            param.setSimpleCond(" id in (" + beId + ")");
            SqlTable deptInfo = sqlTableEao.read(param);
            // Every export key takes the code and desc from row 1, so the package shows under the
            // target's own name.
            if (deptInfo != null && deptInfo.size() > 0) {
                for (DsExportDto expDto : dsDto.getKeys().values()) {
                    expDto.getKey().setCode(deptInfo.getValueStr(1, "code"));
                    expDto.getKey().setDesc(deptInfo.getValueStr(1, "desc"));
                }
            }
            for (SqlEntity entity : dsDto.getEntitys().values()) {
                // The source beId must be captured before the next line overwrites it, because the
                // lot-no comparison below needs both ids.
                Long orgBeId = entity.getMainData().getLong(1, "beId");
                entity.getMainData().setValue(1, "beId", beId);
                setOldBeRecordField(beId, "stkConf", entity);
                // A non-zero uid is replaced with the installing user's uid, while zero stays zero
                // (e.g. 57 becomes the current uid).
                if (entity.getMainData().getLong(1, "modifyUid") != 0) {
                    entity.getMainData().setLong(1, "modifyUid", CawContext.getUser().getUid());
                }
                if (entity.getMainData().getLong(1, "expiredUid") != 0) {
                    entity.getMainData().setLong(1, "expiredUid", CawContext.getUser().getUid());
                }

                // The target's decimals only ever raise the shipped ones. For example, trading
                // qtyStkDeci 4 over shipped qtyDeci 2 gives 4, while a shipped 5 stays 5.
                if (tradingFile.getInteger(1, "qtyStkDeci") > entity.getMainData().getInteger(1, "qtyDeci")) {
                    entity.getMainData().setValue(1, "qtyDeci", tradingFile.getInteger(1, "qtyStkDeci"));
                }

                if (tradingFile.getInteger(1, "ucDeci") > entity.getMainData().getInteger(1, "ucDeci")) {
                    entity.getMainData().setValue(1, "ucDeci", tradingFile.getInteger(1, "ucDeci"));
                }

                SqlTable stockconf = entity.getData("stockconf");
                // For each row, with srcRow as its index, action() consults condition(), and a
                // true result marks the row for removal.
                ITableDelete delete = new TableDeleteAdapter(stockconf) {
                    @Override
                    public boolean condition() {
                        String moduleName = stockconf.getValueStr(srcRow, "module");
                        // A row is kept only when its module passes the inventory check for the
                        // target beId.
                        boolean status = !TradeUtil.checkInventoryModule(beId, moduleName);
                        if (!status) {
                            stockconf.setValue(srcRow, "beId", beId);
                            // Lot-no fields are rewritten only when the source and target disagree
                            // on whether this module uses a lot-no table.
                            if(TradeUtil.checkUseLotnoTable(orgBeId, moduleName) != TradeUtil.checkUseLotnoTable(beId, moduleName)) {
                                Module module = CawGlobal.getModule(moduleName);
                                if (module != null) {
                                    String footerTableName = stockconf.getValueStr(srcRow, "footerTableName");
                                    // When the target uses lot-no tables and the row's footer is
                                    // the module's main footer, the module's own lot-no table and
                                    // fixed field names are used. Otherwise the footer table and
                                    // its qty, unit and loc fields stand in.
                                    if (TradeUtil.checkUseLotnoTable(beId, moduleName) && module.getParam().get("mainFooter").equals(footerTableName)) {
                                        stockconf.setValue(srcRow, "lotnoTableName", module.getParam().get("mainLotno"));
                                        stockconf.setValue(srcRow, "lotnoName", "lotNoId");
                                        stockconf.setValue(srcRow, "lotnoQtyName", "qty");
                                        stockconf.setValue(srcRow, "lotnoUnitName", "unitId");
                                        stockconf.setValue(srcRow, "lotnoLocName", "locId");
                                    } else {
                                        stockconf.setValue(srcRow, "lotnoTableName", stockconf.getValueStr(srcRow, "footerTableName"));
                                        stockconf.setValue(srcRow, "lotnoName", "lotNoId");
                                        stockconf.setValue(srcRow, "lotnoQtyName", stockconf.getValueStr(srcRow, "qtyFieldName"));
                                        stockconf.setValue(srcRow, "lotnoUnitName", stockconf.getValueStr(srcRow, "unitFieldName"));
                                        stockconf.setValue(srcRow, "lotnoLocName", stockconf.getValueStr(srcRow, "locFieldName"));
                                    }
                                }
                            }
                        }
                        // Both kept and removed rows get their modify date and uid cleared.
                        stockconf.setValue(srcRow, "modifyDate", DateLib.getEmptyTime());
                        stockconf.setValue(srcRow, "modifyUid", 0L);
                        return status;
                    }
                };
                delete.action();

                SqlTable costsetting = entity.getData("costsetting");
                // costsetting rows follow the same inventory-module filter, and beId is written
                // before the filter decides.
                delete = new TableDeleteAdapter(costsetting) {
                    @Override
                    public boolean condition() {
                        costsetting.setValue(srcRow, "beId", beId);
                        return !TradeUtil.checkInventoryModule(beId, costsetting.getValueStr(srcRow, "module"));
                    }
                };
                delete.action();
            }
        }
        // Any other DTO type skips all of the above and goes straight to the base install.
        return super.install(beId, dsDto, insList, depMapping);
    }
}
