/*
 * After a consignment return is saved or deleted, this code keeps the record that links it to its
 * source consignment order up to date. A save passes the return footer to the source-order service
 * to update that order's id and lot links. A delete removes the linking records for the deleted
 * transaction. Both checks run at order 101 and return an error message only when the source-order
 * service cannot be reached.
 */
package com.zaldator.erp.consign.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.erp.trdg.ejb.checker.TradeCheckUtil;
import com.zaldator.erp.trdg.share.interfaces.local.SourceOrderLocal;

public class ConsignmentReturnChecker {

/**
 * This check runs only when the save itself passed. The return footer rows are linked back to the
 * source order through their "coId" and "coLot" fields.
 */
@EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 101)
  public CheckMsg upCoIdLot(SeSaveParam param) {
    if (!param.isPass()) {
      return null;
    }
    Long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
    Long tranId = param.getSqlEntity().getMainData().getLong(1, "id");
    String tranType = param.getModule();
    SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();

    if (sourceOrderEJB == null) {
      return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
    }
    SqlTable footer = param.getSqlEntity().getData("consigncsrt");
    sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId, "coId", "coLot", "upcorecord_multi");
    return null;
  }

  /**
   * The link records are deleted only when the module name is not empty and the entity id is
   * positive. A null or failed delete is ignored.
   */
  @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE, checkOrder = 101)
  public CheckMsg deleteSourceRecord(SeDeleteParam param) {
    if (param == null || !param.isPass()) {
      return null;
    }
    String tranType = param.getModule();
    Long tranId = param.getEntityId();
    if (!tranType.isEmpty() && tranId > 0) {
      SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
      if (sourceOrderEJB == null) {
        return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
      }
      sourceOrderEJB.deleteSourceOrderRecord("corecord", tranType, tranId);
    }
    return null;
  }
}
