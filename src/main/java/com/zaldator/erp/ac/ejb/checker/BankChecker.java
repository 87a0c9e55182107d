/*
 * Validates the bank footer table acbankt before a save through two independent checks. Each check
 * builds its message up front and returns it only when at least one row locator was collected. One
 * check ties each row's chart-of-accounts set to that of the header's business entity, and runs
 * only when MacUtil reports business entities as separate for the module. The other allows a
 * single default row and requires that row to be unexpired.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

public class BankChecker {

  /** Flags footer rows whose chart-of-accounts set differs from the business entity's. */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
  public CheckMsg checkCoaSet(SeSaveParam param) {
    CheckMsg msg = null;
    if (MacUtil.isBESeparate(param.getModule())) {
      SqlEntity entity = param.getSqlEntity();
      long beId = entity.getMainData().getLong(1, "beId");
      // This is the reference set for every row. For example, if the entity's set is 5, a row with
      // 7 is flagged, while a row with 0 is skipped as unset by the test below.
      long coaSetId = MacUtil.getCoaSetId(beId);
      SqlTable acbankt = entity.getData("acbankt");
      msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_ac.invalidCoaSet"));
      for (int i : acbankt) {
        if (acbankt.getLong(i, "coaSetId") > 0
            && acbankt.getLong(i, "coaSetId") != coaSetId) {
          MsgLocator locator = new MsgLocator("acbankt", "coaSetId");
          locator.setRow(i);
          msg.getLocators().add(locator);
        }
      }
      // Locators are added only for mismatched rows, so an empty list means every row passed and
      // null is returned.
      if (msg.getLocators().size() > 0) {
        return msg;
      }
    }
    return null;
  }

  /** Allows only one default footer row, and the default row must not be expired. */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
  public CheckMsg checkDefaultExpired(SeSaveParam param) {
    CheckMsg msg = null, msg1 = null;
    msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
    msg.setInfo_desc(CawGlobal.getMess("ce01_ac.onlyOneDef"));

    msg1 = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
    msg1.setInfo_desc(CawGlobal.getMess("ce01_ac.defCannotExpired"));

    // Becomes true at the first default row, and every later default row is then reported as a
    // duplicate.
    boolean def = false;
    SqlEntity entity = param.getSqlEntity();
    SqlTable acbankt = entity.getData("acbankt");
    for (int i : acbankt) {
      if (acbankt.getBoolean(i, "default")) {
        if (!def) {
          def = acbankt.getBoolean(i, "default");
        } else {
          MsgLocator locator = new MsgLocator("acbankt", "default");
          locator.setRow(i);
          msg.getLocators().add(locator);
        }
        // Expiry is tested on every default row, duplicates included.
        if (acbankt.getBoolean(i, "expired")) {
          MsgLocator locator = new MsgLocator("acbankt", "expired");
          locator.setRow(i);
          msg1.getLocators().add(locator);
        }
      }
    }

    // The duplicate-default message takes precedence. With default rows 1 and 3 and row 3 expired,
    // only the duplicate message locating row 3 is returned, and the expiry finding is dropped.
    if (msg.getLocators().size() > 0) {
      return msg;
    } else if (msg1.getLocators().size() > 0) {
      return msg1;
    }
    return null;
  }
}
