/*
 * Declares a before-save entity check with check order -1, and its method returns null for every
 * save, so it never produces a check message.
 */
package com.zaldator.erp.cusrnp.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.message.CheckMsg;

public class CusrnpCusChecker {

    
    @EntityCheck(range = CheckRange.BEFORE, type = { CheckType.SAVE }, checkOrder = -1)
    public CheckMsg updateCustomerDataGuard(SeSaveParam param) {
        return null;
    }

}
