/*
 * Installs lot-number configuration records into the given entity. The install first checks three
 * prerequisites: a global entity setting, a trading setting, and lot numbers being in use. If any
 * is missing, every record gets a not-configured message and nothing is installed. Otherwise each
 * entity is rewritten to the target beId, its decimal places are raised to the entity's main
 * configuration, rows for non-inventory modules and unknown source modules are dropped or cleared,
 * and the superclass completes the install.
 */
package com.zaldator.erp.trdg.ejb.dataobject;

import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.dataobject.BeSettingObjectHandler;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.List;
import java.util.Map;

public class LotnoConfObjectHandler extends BeSettingObjectHandler {
    @Override
    public String getName() {
        return "lotnoConf";
    }

    @Override
    public String getMenuCode() {        return "lotnoConf";
    }

    @Override
    public String getModuleName() {
        return "lotnoConf";
    }

    @Override
    public String getMess() {        return "ce01_trdg.lotnoConf";
    }

    @Override
    public String getSearchType() {        return "trdgLotnoConf";
    }

    @Override
    public List<String> getInfoMessList() {
        return null;
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping, Object detail) {
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if (beFile == null || beFile.size() == 0) {
            return DataShareUtil.msgConfNotSet(insList);
        }

        SqlTable tradingFile = TradeUtil.getTradingSettingData(beId);
        if (tradingFile == null || tradingFile.size() == 0) {
            String info = CawGlobal.getMess("ce01_core.confNotSet").replace("%module%", CawGlobal.getMess("ce01_trdg.tradingSetting"));
            return DataShareUtil.msgConfNotSet(insList, info);
        }

        if (!TradeUtil.getUseLotno(beId)) {
            String info = CawGlobal.getMess("ce01_trdg.notUseLotno").replace("%module%", CawGlobal.getMess("ce01_core.beGlobalSetting"));
            return DataShareUtil.msgConfNotSet(insList, info);
        }

        // Runs once for the whole dto, before any entity is rewritten.
        this.resetDeptCode(beId, dsDto);

        for (Long key : dsDto.getEntitys().keySet()) {
            SqlEntity entity = dsDto.getEntitys().get(key);
            entity.getMainData().setValue(1, "beId", beId);
            this.setOldBeRecordField(beId, this.getModuleName(), entity, insList);
            // Decimal places are only ever raised to match the entity's main configuration, never
            // lowered. Example: main 4 with imported 2 gives 4, and main 2 with imported 4 stays
            // 4.
            SqlTable mainLotno = TradeUtil.getMainLotnoConfTable(beId);
            if (mainLotno != null && mainLotno.size() > 0) {
                for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
                    if (mainLotno.getInteger(1,"numAttr" + i + "Deci") > entity.getMainData().getInteger(1,"numAttr" + i + "Deci")) {
                        entity.getMainData().setValue(1, "numAttr" + i + "Deci", mainLotno.getInteger(1,"numAttr" + i + "Deci"));
                    }
                }
            }
            SqlTable lotnoconf = entity.getData("lotnoconf");
            // Deletes rows whose module is not an inventory module for this entity. Kept rows get
            // their beId set inside condition, so no separate loop is needed.
            ITableDelete delete = new TableDeleteAdapter(lotnoconf) {
                @Override
                public boolean condition() {
                    String moduleName = lotnoconf.getValueStr(this.srcRow, "module");
                    boolean status = !TradeUtil.checkInventoryModule(beId, moduleName);
                    if (!status) {
                        lotnoconf.setValue(this.srcRow,"beId",beId);
                    }
                    return status;
                }
            };
            delete.action();

            SqlTable lotnoattrdef = entity.getData("lotnoattrdef");
            // Tables are 1-based. A non-empty source naming a module that is not registered is
            // cleared; an empty source is left as it is.
            for (int i = 1; i <= lotnoattrdef.size(); i++) {
                String source = lotnoattrdef.getValueStr(i, "source");
                Module module = CawGlobal.getModule(source);
                if (!source.isEmpty() && module == null) {
                    lotnoattrdef.setValue(i, "source", "");
                }
                lotnoattrdef.setValue(i, "beId", beId);
            }

            // Child tables are stamped with the target beId, like the main record.
            SqlTable lotnoassconf = entity.getData("lotnoassconf");
            for (int i = 1; i <= lotnoassconf.size(); i++) {
                lotnoassconf.setValue(i, "beId", beId);
            }

            SqlTable ruleTable = entity.getData("genlotnorule");
            for (int i = 1; i <= ruleTable.size(); i++) {
                ruleTable.setValue(i, "beId", beId);
            }
        }

        return super.install(beId, dsDto, insList, depMapping, detail);
    }
}
