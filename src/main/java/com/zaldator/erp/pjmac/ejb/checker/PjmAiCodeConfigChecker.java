/*
 * After an AI code setting is saved, rebuilds the link between AI codes and project fields from
 * the saved "aicodesetting" data. A CheckMsgException thrown while building is returned as the
 * check's message rather than propagated.
 */
package com.zaldator.erp.pjmac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.pjmac.share.PjmAcUtil;
import com.zaldator.erp.sho.share.exception.CheckMsgException;

public class PjmAiCodeConfigChecker {
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.AFTER)
    public CheckMsg createPjmAndAiCodeRelationShip(SeSaveParam param){
        // This is the saved entity's aicodesetting table, passed whole to the relationship
        // builder.
        SqlTable aICodeSetting = param.getSqlEntity().getData("aicodesetting");
        try {
            PjmAcUtil.createRelationShipBetweenAiCodeAndPjm(aICodeSetting);
            return null;
        } catch (CheckMsgException e) {
            // The exception's own message becomes the check result, so the failure is reported
            // through the check.
            return e.getMsg();
        }
    }
}
