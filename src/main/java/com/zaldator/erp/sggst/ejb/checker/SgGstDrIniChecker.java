/*
 * Before a save, fills the header's empty iafTrxDesc with a description taken from a lookup
 * record. A value already present is kept, and when the lookup finds nothing the field stays
 * empty.
 */
package com.zaldator.erp.sggst.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;

public class SgGstDrIniChecker {

    /**
     * Reads only row 1 of the main data and looks the record up by the pair AIType and AIId. The
     * text becomes "AR Initial Balance of " followed by that record's description. The method
     * always returns null.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 150)
    public CheckMsg fillIafTrxDesc(SeSaveParam param) {
        final SqlTable mainData = param.getSqlEntity().getMainData();
        if(StringLib.isEmpty(mainData.getString(1, "iafTrxDesc"))) {
            String AIType = mainData.getString(1, "AIType");
            Long AIId = mainData.getLong(1, "AIId");
            StLookupDto dto = StLookupLib.getDto(AIType, AIId);
            if (dto != null) {
                String AIDesc = dto.getDesc();
                mainData.setString(1, "iafTrxDesc", "AR Initial Balance of " + AIDesc);
            }
        }
        return null;
    }
}
