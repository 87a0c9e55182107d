/*
 * Fills an empty iafTrxDesc on the header row before save (checkOrder 150). The text is "AP
 * Initial Balance of " followed by the description StLookupLib returns for the AIType and AIId
 * lookup. A description already entered is kept. If the lookup gives no DTO, the field stays
 * empty. The method always returns null.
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

public class SgGstApIniChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE , checkOrder = 150)
    public CheckMsg fillIafTrxDesc(SeSaveParam param) {
        SqlTable mainData = param.getSqlEntity().getMainData();
        if (StringLib.isEmpty(mainData.getString(1, "iafTrxDesc"))) {
            String AIType = mainData.getString(1, "AIType");
            Long AIId = mainData.getLong(1, "AIId");
            StLookupDto dto = StLookupLib.getDto(AIType, AIId);
            if (dto != null) {
                String AIDesc = dto.getDesc();
                mainData.setString(1, "iafTrxDesc", "AP Initial Balance of " + AIDesc);
            }
        }
        return null;
    }
}
