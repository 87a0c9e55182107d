/*
 * Provides a before-save checker for vendor records that currently accepts every save by returning
 * null.
 */
package com.zaldator.erp.venrnp.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.message.CheckMsg;

public class VenrnpVenChecker {

    /**
     * checkOrder -1 places this check among the earliest before-save checks.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = -1)
    public CheckMsg updateVenderDataGuard(SeSaveParam param) {
        return null;
    }
}
