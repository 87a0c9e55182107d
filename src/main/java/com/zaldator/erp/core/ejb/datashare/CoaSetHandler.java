/*
 * Prepares shared chart-of-accounts set entities for installation into a business entity, then
 * hands them to the inherited install. Before installing, it can require the business entity's
 * global setting. It sets beId 0 on the set and on its accnatureconfigt rows. It also reuses the
 * ids of nature rows already stored under a set with the same code. fillupDto and restoreDsDto add
 * nothing beyond the base handler.
 */
package com.zaldator.erp.core.ejb.datashare;

import com.zaldator.core.ejb.bean.datashare.DsBaseHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.datashare.DataShareDto;
import com.zaldator.core.share.datashare.DsBaseDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.share.datashare.CoaSetShareDto;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;
import java.util.Map;

public class CoaSetHandler extends DsBaseHandler {

    public Class<?> getDtoClass() {
        return CoaSetShareDto.class;
    }

    @Override
    public void fillupDto(DsBaseDto dto, DataShareDto dsDto) {
        super.fillupDto(dto, dsDto);

        if (dto.getKeys().isEmpty()) {
            return;
        }
        if (!((Object) dto instanceof CoaSetShareDto)) {
            return;
        }

    }

    @Override
    public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
        DsBaseDto dto = super.restoreDsDto(beId, entryObj);

        return dto;
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping) {

        if (dsDto != null && (Object) dsDto instanceof CoaSetShareDto) {
            // The global-setting check applies only when coaSet is configured as separated per
            // business entity; if the setting is missing, every install entry gets a failing
            // message and the base install is skipped.
            if (MacUtil.isBESeparate("coaSet")) {
                SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
                if (beFile == null || beFile.size() == 0) {
                    return DataShareUtil.msgConfNotSet(insList);
                }
            }

            for (SqlEntity entity : dsDto.getEntitys().values()) {
                // Loads id and code of the accnatureconfigt rows already stored under a coaset
                // whose code equals the incoming one; the code is escaped because it is spliced
                // into a quoted literal.
                SqlTable naturet = CawDs.getResult("select b.id, b.code from coaset a, accnatureconfigt b " +
                        "where a.code = '" + escapeSqlString(entity.getMainData().getValueStr(1, "code")) + "' and a.id = b.hId");
                
                entity.getMainData().setValue(1, "beId", 0);

                SqlTable accnatureconfigt = entity.getData("accnatureconfigt");
                for (int i = 1; i <= accnatureconfigt.size(); i ++) {
                    accnatureconfigt.setValue(i, "beId", 0);

                    if (naturet != null && naturet.size() > 0) {
                        // Rows are 1-based and seek matches on code, returning 0 or less when
                        // nothing matches; an incoming row with code N1 that matches stored row 2
                        // (id 57) takes id 57, so it updates that record instead of adding
                        // another.
                        int k = MacSqlTableLib.seek(naturet, new String[] {"code"}, accnatureconfigt, i);
                        if (k > 0) {
                            accnatureconfigt.setValue(i, "id", naturet.getValue(k, "id"));
                        }
                    }
                }
            }
        }

        return super.install(beId, dsDto, insList, depMapping);
    }

    private static String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
