/*
 * Before-save check that blocks an opportunity with inProgress 2 when neither soId nor quId is
 * set, and marks both fields on maincrmopp.
 */
package com.zaldator.erp.crmtrdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityExceptionAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;

public class CrmtrdgBusinessOpportunityExtensionChecker extends SqlEntityExceptionAdapter {

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkRequiredField (SeSaveParam seSaveParam) {
    // The message is built up front but returned only if locators were added; otherwise the method
    // returns null.
    CheckMsg checkMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
    checkMsg.setInfo_desc(CawGlobal.getMess("msg.requiredFieldMiss"));
    SqlTable main = seSaveParam.getSqlEntity().getMainData();
    // For example, inProgress 2 with soId 0 and quId 0 fails, while a non-zero value in either id
    // passes; any other inProgress value always passes.
    if(main.getInteger(1, "inProgress") == 2 && main.getLong(1, "soId") == 0
            && main.getLong(1, "quId") == 0) {
      MsgLocator ltorSO = new MsgLocator("maincrmopp", "soId");
      MsgLocator ltorQU = new MsgLocator("maincrmopp", "quId");
      checkMsg.addLocators(ltorSO);
      checkMsg.addLocators(ltorQU);
    }
    return checkMsg.getLocators().size() > 0 ? checkMsg : null;
  }
}
