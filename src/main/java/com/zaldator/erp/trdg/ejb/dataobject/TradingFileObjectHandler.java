/*
 * Installs trading setting data objects into a target business entity, refusing outright when the
 * target has no global setting. Each entity gets beId, loses its virtual-department flags when the
 * target has that feature off, and takes decimal settings from the target's existing trading
 * setting. Its child tables are then pruned. moduleorigin, moduletran and trdgfooter rows for
 * unregistered modules are deleted. priceorigin and descorigin rows survive only when their
 * footerKey belongs to a kept moduleorigin row, so moduleorigin must be pruned first. The parent
 * install runs last.
 */
package com.zaldator.erp.trdg.ejb.dataobject;

import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.dataobject.BeSettingObjectHandler;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.erp.trdg.share.interfaces.local.CommonLocal;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * sessionBean implement for table tradingFile
 * </p>
 */
public class TradingFileObjectHandler extends BeSettingObjectHandler {

    @Override
    public String getName() {
        return "tradingFile";
    }

    @Override
    public String getMenuCode() {
        return "tradingFile";
    }

    @Override
    public String getModuleName() {
        return "tradingFile";
    }

    @Override
    public String getSearchType() {
        return "trdgTradingFile";
    }

    @Override
    public String getMess() {
        return "ce01_trdg.tradingSetting";
    }

    @Override
    public List<String> getInfoMessList() {
        return null;
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping, Object detail) {
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if(beFile == null || beFile.size() == 0){
            return DataShareUtil.msgConfNotSet(insList);
        }
        resetDeptCode(beId, dsDto);
        for (SqlEntity entity : dsDto.getEntitys().values()) {

            entity.getMainData().setValue(1, "beId", beId);
            setOldBeRecordField(beId, getModuleName(), entity, insList);

            // With virtual departments disabled for beId, all three virtual-department flags are
            // forced off whatever the import carried.
            if(!VirDeptUtil.enableVirDept(beId)){
                entity.getMainData().setValue(1, "useVirDeptSourceId", false);
                entity.getMainData().setValue(1, "useVirDeptPrice", false);
                entity.getMainData().setValue(1, "useVirDeptDesc", false);
            }
            updateDecimal(beId, entity);
            // Made fresh for each entity, so footer keys never leak across entities.
            Set<String> footerKeySet = new HashSet<>();
            SqlTable moduleorigin = entity.getData("moduleorigin");
            ITableDelete delete = new TableDeleteAdapter(moduleorigin) {
                @Override
                public boolean condition() {
                    // Kept rows get beId and add their footerKey to the set that the two following
                    // passes check against.
                    String moduleName = moduleorigin.getValueStr(srcRow, "module");
                    boolean status = CawGlobal.getModule(moduleName) == null;
                    if(!status){
                        moduleorigin.setValue(srcRow, "beId", beId);
                        footerKeySet.add(moduleorigin.getValueStr(srcRow, "footerKey"));
                    }
                    return status;
                }
            };
            delete.action();
            SqlTable priceorigin = entity.getData("priceorigin");
            // Depends on footerKeySet being complete, so it must run after the moduleorigin pass.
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
            // Same module check as moduleorigin, without gathering footer keys.
            delete = new TableDeleteAdapter(moduletran) {
                @Override
                public boolean condition() {
                    String moduleName = moduletran.getValueStr(srcRow, "module");
                    boolean status = CawGlobal.getModule(moduleName) == null;
                    if(!status){
                        moduletran.setValue(srcRow, "beId", beId);
                    }
                    return status;
                }
            };
            delete.action();
            SqlTable trdgfooter = entity.getData("trdgfooter");
            // Same module check again for footer rows.
            delete = new TableDeleteAdapter(trdgfooter) {
                @Override
                public boolean condition() {
                    String moduleName = trdgfooter.getValueStr(srcRow, "module");
                    boolean status = CawGlobal.getModule(moduleName) == null;
                    if(!status){
                        trdgfooter.setValue(srcRow, "beId", beId);
                    }
                    return status;
                }
            };
            delete.action();
        }
        return super.install(beId, dsDto, insList, depMapping, detail);
    }

    /**
     * Overwrites imported values on the main row with the target's current trading setting, one
     * group per status flag from check_qtydeci_status. allowNs is copied only when phyStockStatus
     * and the target's allowNs are both true, and upDeci and qtyDeci when salesStatus or
     * purchaseStatus is true. ucDeci and qtyStkDeci are copied when stockStatus is true. With no
     * trading setting, no EJB or an empty status table, the imported values stay.
     */
    private void updateDecimal(long beId, SqlEntity entity){
        SqlTable tradingFile = TradeUtil.getTradingSettingData(beId);
        if(tradingFile != null && tradingFile.size() > 0 ){
            CommonLocal commonLocal = null;
            try {
                commonLocal = JNDILocator.getInstance().lookupEJB("ce01_trdg/CommonEJB", CommonLocal.class);
            } catch (Exception e) {
                // A failed lookup is only logged; commonLocal stays null and the copy is skipped.
                CawLog.logException(e);
            }
            if(commonLocal != null) {
                SqlTable qtyDeci = commonLocal.check_qtydeci_status(beId);
                if (qtyDeci != null && qtyDeci.size() > 0) {

                    if (qtyDeci.getBoolean(1, "phyStockStatus") && tradingFile.getBoolean(1, "allowNs")) {
                        entity.getMainData().setValue(1, "allowNs", tradingFile.getInteger(1, "allowNs"));
                    }
                    if (qtyDeci.getBoolean(1, "salesStatus") || qtyDeci.getBoolean(1, "purchaseStatus")) {
                        entity.getMainData().setValue(1, "upDeci", tradingFile.getInteger(1, "upDeci"));
                        entity.getMainData().setValue(1, "qtyDeci", tradingFile.getInteger(1, "qtyDeci"));
                    }
                    if (qtyDeci.getBoolean(1, "stockStatus")) {
                        entity.getMainData().setValue(1, "ucDeci", tradingFile.getInteger(1, "ucDeci"));
                        entity.getMainData().setValue(1, "qtyStkDeci", tradingFile.getInteger(1, "qtyStkDeci"));
                    }
                }
            }
        }
    }

}
