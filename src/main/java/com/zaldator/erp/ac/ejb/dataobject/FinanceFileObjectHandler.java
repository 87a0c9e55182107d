/*
 * Exports and installs the finance setting record of a business entity through the data-share
 * framework, building on BeSettingObjectHandler. On export, fillupDto records the otherDrAccId and
 * otherCrAccId accounts of each entity as nGroupAcc lookup dependencies. On install, those
 * dependencies are matched by code against the target chart-of-accounts set to remap the two
 * account ids. When balance-period rows already exist for the target's finance setting, its period
 * fields are kept. Footer rows are filtered by module, and the result goes to the parent install.
 */
package com.zaldator.erp.ac.ejb.dataobject;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.dataobject.BeSettingObjectHandler;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinanceFileObjectHandler  extends BeSettingObjectHandler {

    @Override
    public String getName() {
        return "financeFile";
    }

    @Override
    public String getMenuCode() {
        return "financeFile";
    }

    @Override
    public String getModuleName() {
        return "financeFile";
    }

    @Override
    public String getSearchType() {
        return "acFinanceFile";
    }

    @Override
    public String getMess() {
        return "ce01_ac.financeSetting";
    }

    @Override
    public List<String> getInfoMessList() {
        return null;
    }

    /**
     * Both account columns of financefile are kept out of code-mapping lookups, because fillupDto
     * carries them as nGroupAcc dependencies and install remaps them itself.
     */
    protected boolean skipCodeMappingLookupCol(DdTable ddTable, DdColumn col) {
        boolean skip = super.skipCodeMappingLookupCol(ddTable, col);
        if (skip) {
            return true;
        }
        if ("financefile".equals(ddTable.getName())
                && MacUtil.isIn(col.getName(), "otherDrAccId", "otherCrAccId")) {
            return true;
        }
        return false;
    }

    @Override
    public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
        super.fillupDto(dto, dsDto);

        // With no selected keys there is nothing to export, so no dependencies are gathered.
        if (dto.getKeys().isEmpty()) {
            return;
        }

        for (SqlEntity entity : dto.getEntitys().values()) {
            String searchType = "nGroupAcc";
            // One list under the nGroupAcc key is shared by all entities; it is read, extended and
            // put back so ids from earlier entities stay in it.
            List<StLookupDto> dtoList = dto.getSysAddDependce().get(searchType);
            if (dtoList == null) {
                dtoList = new ArrayList<StLookupDto>();
            }

            long accId = entity.getMainData().getLong(1, "otherDrAccId");
            // Zero means no account is set, so no dependency is recorded.
            if (accId != 0l) {
                StLookupDto stLookupDto = StLookupLib.getDto(searchType, accId);
                // The contains check keeps each account once, e.g. otherDrAccId 5 and otherCrAccId
                // 5 add a single lookup.
                if (!dtoList.contains(stLookupDto)) {
                    dtoList.add(stLookupDto);
                }
            }
            accId = entity.getMainData().getLong(1, "otherCrAccId");
            if (accId != 0l) {
                StLookupDto stLookupDto = StLookupLib.getDto(searchType, accId);
                if (!dtoList.contains(stLookupDto)) {
                    dtoList.add(stLookupDto);
                }
            }

            dto.getSysAddDependce().put(searchType, dtoList);
        }

    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList,
                                       Map<String, Map<Long, Long>> depMapping, Object detail) {
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        // Without a business-entity global setting, every install entry gets the not-configured
        // message and nothing is installed.
        if (beFile == null || beFile.size() == 0) {
            return DataShareUtil.msgConfNotSet(insList);
        } else {
            SqlTable financeFile = FinanceUtil.getFinanceSettingData(beId);

            SqlTable accbalprd = null;
            if (financeFile != null) {
                // Checks whether any balance-period row exists for the existing finance setting;
                // when there is no existing setting, accbalprd stays null and the period fields
                // come from the import.
                String sql = "select 1 from accbalprd where hId = " + financeFile.getLong(1, "id");
                accbalprd = CawDs.getSqlResult(sql);
            }

            // Maps each exported account id to the id of the account with the same code in the
            // target beId's chart-of-accounts set.
            Map<Long, Long> accMap = reGenAccMap(MacUtil.getCoaSetId(beId),
                    dsDto.getSysAddDependce().get("nGroupAcc"));


            for (Long key : dsDto.getEntitys().keySet()) {
                SqlEntity entity = dsDto.getEntitys().get(key);

                entity.getMainData().setValue(1, "beId", beId);
                this.setOldBeRecordField(beId, getModuleName(), entity, insList);

                // An id with no match is cleared, e.g. source id 812 with no same-code account in
                // the target set becomes 0.
                long accId = entity.getMainData().getLong(1, "otherDrAccId");
                if (accMap.containsKey(accId)) {
                    accId = accMap.get(accId);
                } else {
                    accId = 0l;
                }
                entity.getMainData().setValue(1, "otherDrAccId", accId);

                accId = entity.getMainData().getLong(1, "otherCrAccId");
                if (accMap.containsKey(accId)) {
                    accId = accMap.get(accId);
                } else {
                    accId = 0l;
                }
                entity.getMainData().setValue(1, "otherCrAccId", accId);

                // Balance periods already exist, so prdType and closePer are copied from the
                // target's current setting over the imported values.
                if (accbalprd != null && accbalprd.size() > 0) {
                    entity.getMainData().setValue(1, "prdType", financeFile.getValue(1, "prdType"));
                    entity.getMainData().setValue(1, "closePer", financeFile.getValue(1, "closePer"));
                }

                final SqlTable finfooter = entity.getData("finfooter");

                // The condition is true for footer rows whose module CawGlobal cannot resolve; for
                // every other row it stamps the target beId as it goes.
                ITableDelete delete = new TableDeleteAdapter(finfooter) {
                    @Override
                    public boolean condition() {
                        String moduleName = finfooter.getValueStr(srcRow, "module");

                        boolean status = CawGlobal.getModule(moduleName) == null;

                        if (!status) {
                            finfooter.setValue(srcRow, "beId", beId);
                        }

                        return status;

                    }
                };
                delete.action();
            }

            // The parent install stores the entities with the remapped ids and period values.
            return super.install(beId, dsDto, insList, depMapping, detail);
        }
    }


    /**
     * Builds the old-to-new account id map; single quotes in a code are doubled for the SQL
     * literal, so A'1 is searched as 'A''1'. Codes with no chacc match are left out, which makes
     * install set those accounts to 0.
     */
    private Map<Long, Long> reGenAccMap(long coaSetId, List<StLookupDto> dtoList) {
        Map<Long, Long> retMap = new HashMap<Long, Long>();

        for (StLookupDto dto : dtoList) {
            String cond = " coaSetId = " + coaSetId + " and code = '" + dto.getCode().replaceAll("'", "''") + "'";
            SqlTable chkTable = MacEJBLib.getMacSearchEJB().searchDataByCond("chacc", cond);
            if (chkTable != null && chkTable.size() > 0) {
                // When several rows match, the first one's id is used.
                retMap.put(dto.getId(), chkTable.getLong(1, "id"));
            }
        }

        return retMap;
    }
}
