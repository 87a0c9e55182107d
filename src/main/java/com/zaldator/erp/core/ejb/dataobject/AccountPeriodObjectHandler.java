/*
 * Installs shared account-period settings into a business entity. When that entity has no global
 * setting, it returns the config-not-set messages for the install list. Otherwise the export keys
 * take the entity's dept code and description. Each entity's main row and every accprd row get the
 * target beId, and the main row takes over the existing record's identity. The base install then
 * does the rest.
 */
package com.zaldator.erp.core.ejb.dataobject;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;
import java.util.Map;

public class AccountPeriodObjectHandler extends BeSettingObjectHandler{
    public String getName() {
        return "accountPeriod";
    }

    public String getMenuCode() {
        return "accountPeriod";
    }

    @Override
    public String getModuleName() {
        return "accountPeriod";
    }

    public String getMess() {
        return "ce01_core.accountPeriodSetting";
    }

    public List<String> getInfoMessList() {
        return null;
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping, Object detail) {
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if (beFile == null || beFile.size() == 0) {
            return DataShareUtil.msgConfNotSet(insList);
        }

        resetDeptCode(beId, dsDto);

        // Sets beId on main row 1 before calling setOldBeRecordField, which copies id, iRev and
        // the creation fields of the entity's existing record onto that row. The accprd child rows
        // are stamped separately.
        for (SqlEntity entity : dsDto.getEntitys().values()) {
            entity.getMainData().setValue(1, "beId", beId);
            setOldBeRecordField(beId, getModuleName(), entity, insList);
            SqlTable accprd = entity.getData("accprd");
            for (int rec : accprd) {
                accprd.setValue(rec, "beId", beId);
            }
        }

        return super.install(beId, dsDto, insList, depMapping, detail);
    }

}
