/*
 * Before-save checks on payment data, each returning null to pass or a CheckMsg whose locators
 * point at the offending fields. checkAcc verifies every paymentaccount row against chacc by accId
 * and coaSetId, and checkOnline rejects a main record with more than one online payment flag set.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;

public class PaymentChecker {

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 30, actionBreaker = true)
  public CheckMsg checkDuplicatedCoaSet(SeSaveParam param) {
    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 50, actionBreaker = true)
  public CheckMsg checkAcc(SeSaveParam param) {
    MacSearchLocal search = MacCheckerUtil.getMacSearchEJB();
    SqlEntity entity = param.getSqlEntity();
    SqlTable paymentaccount = entity.getData("paymentaccount");
    // The message is prepared up front but returned only when at least one row fails, so every bad
    // row is reported together.
    CheckMsg msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "msg.dataTran.invaildLookup");
    boolean invalid = false;
    if (paymentaccount != null && paymentaccount.size() > 0) {
      for (int i = 1; i <= paymentaccount.size(); i++) {
        long coaSetId = paymentaccount.getLong(i, "coaSetId");
        long accId = paymentaccount.getLong(i, "accId");
        // A row fails when no chacc record has both its accId and coaSetId; rows are numbered from
        // 1 and that number goes into the locator.
        SqlTable acc = search.searchDataByCond("chacc", "id = " + accId + " and coaSetId = " + coaSetId);
        if (acc == null || acc.size() <= 0) {
          invalid = true;
          MsgLocator locator = new MsgLocator("paymentaccount", "accId");
          locator.setId(paymentaccount.getLong(i, "accId"));
          locator.setRow(i);
          msg.getLocators().add(locator);
        }
      }
    }
    if (invalid) return msg;
    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 70, actionBreaker = true)
  public CheckMsg checkOnline(SeSaveParam param) {
    CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
    msg.setInfo_desc(CawGlobal.getMess("ce01_core.onlinePaymentError"));
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainTable = entity.getMainData();
    int onlineCtn = 0;
    // Flags missing from the main table are skipped, and only the first main row is read.
    if (mainTable.isFieldExist("isFPS") && mainTable.getBoolean(1, "isFPS")) {
      MsgLocator msgl = new MsgLocator("settlemth", "isFPS");
      msg.getLocators().add(msgl);
      onlineCtn += 1;
    }
    if (mainTable.isFieldExist("isAlipay") && mainTable.getBoolean(1, "isAlipay")) {
      MsgLocator msgl = new MsgLocator("settlemth", "isAlipay");
      msg.getLocators().add(msgl);
      onlineCtn += 1;
    }
    if (mainTable.isFieldExist("isWechatpay") && mainTable.getBoolean(1, "isWechatpay")) {
      MsgLocator msgl = new MsgLocator("settlemth", "isWechatpay");
      msg.getLocators().add(msgl);
      onlineCtn += 1;
    }
    // One or no online method passes; e.g. isFPS and isAlipay both set give a count of 2 and a
    // message locating both flags.
    if (onlineCtn > 1) {
      return msg;
    }
    return null;
  }
}
