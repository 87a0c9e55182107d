/*
 * Before a quotation is saved, inspects its main record and returns a save-failure message that
 * points at both cusId and prospectId on mainqu, or returns null when the pair is acceptable.
 */
package com.zaldator.erp.crmtrdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityExceptionAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;

/**
 * in case of cusId and prospectId have no value saved or both cusId and prospectId have value saved
 * return error message for saving sales quotation
 */
public class CrmtrdgSalesQuotationExtensionChecker extends SqlEntityExceptionAdapter {

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkCusIdOrProspectIdEmpty(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();

    CheckMsg checkMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");

    SqlTable mainData = entity.getMainData();

    // This condition is an exclusive-or test: cusId 12 with prospectId 0 passes, while 0 with 0
    // and 12 with 34 both fail.
    if ((mainData.getLong(1, "cusId") == 0L
            && mainData.getLong(1, "prospectId") == 0L) ||
            (mainData.getLong(1, "cusId") != 0L
                    && mainData.getLong(1, "prospectId") != 0L)) {
      MsgLocator cusIdLtor = new MsgLocator("mainqu", "cusId");
      // Both fields are flagged because either one can be changed to satisfy the rule.
      checkMsg.getLocators().add(cusIdLtor);
      MsgLocator prospectIdLtor = new MsgLocator("mainqu", "prospectId");
      checkMsg.getLocators().add(prospectIdLtor);
      checkMsg.setInfo_desc(CawGlobal.getMess("ce01_crm.cusIdorProspectIdRequired"));
      return checkMsg;
    }

    // A null return means the record passed this check.
    return null;
  }
}
