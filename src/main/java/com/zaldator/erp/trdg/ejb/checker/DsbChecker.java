/*
 * Runs two before-save checks on a save parameter: at order 0 it returns whatever
 * PapdCheckerUtil.clear_subFooter_data returns, and at order 230 it runs three PapdCheckerUtil
 * validations in sequence, stopping at the first that yields a message.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.message.CheckMsg;

public class DsbChecker {

  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 0)
  public CheckMsg clear_subFooter(SeSaveParam saveParam) {
    return PapdCheckerUtil.clear_subFooter_data(saveParam);
  }

  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 230)
  public CheckMsg checkDataSave(SeSaveParam saveParam) {
    // The empty check runs before both duplicate checks, and any non-null message returns at once,
    // so later checks never see that save.
    CheckMsg msg = PapdCheckerUtil.check_empty_bompt(saveParam);
    if (msg != null) {
      return msg;
    }
    msg = PapdCheckerUtil.check_dup_bompt(saveParam);
    if (msg != null) {
      return msg;
    }

    msg = PapdCheckerUtil.check_dup_bomt(saveParam);
    if (msg != null) {
      return msg;
    }

    // Null means none of the three checks produced a message.
    return null;
  }
}
