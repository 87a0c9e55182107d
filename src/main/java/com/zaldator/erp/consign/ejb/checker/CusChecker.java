/*
 * These checks validate a customer's consignment location rows before the customer is saved. One
 * hands the rows to a shared check for the default-row rule and returns whatever messages that
 * check produces. The other looks up each location in the database and flags any row whose
 * location already belongs to a different customer.
 */
package com.zaldator.erp.consign.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.message.CoreError;

import java.util.List;

public class CusChecker {

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public List<CheckMsg> chkValue(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable cusconsloc = entity.getData("cusconsloc");
    List<CheckMsg> msgs = ListLib.newList();
    msgs = MacCheckerUtil.chkExistDefault(msgs, cusconsloc, "cusconsloc");
    return msgs;
  }


  /**
   * This check runs one query per location row, matching rows whose hId differs from the current
   * header id, so the customer's own saved rows are not counted. All duplicate rows are collected
   * into a single message, with one locator pointing at each row. The method returns null when no
   * row is a duplicate.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkDupLoc(SeSaveParam param) {
    CheckMsg msg = null;

    SqlEntity entity = param.getSqlEntity();
    SqlTable cusconsloc = entity.getData("cusconsloc");
    if (cusconsloc != null && cusconsloc.size() > 0) {
      for (int i = 1; i <= cusconsloc.size(); i++) {
        String sql = "select hId, locId from cusconsloc where locId = " + cusconsloc.getLong(i, "locId")
            + " and hId <> " + entity.getMainData().getLong(1, "id");
        SqlTable child = CawDs.getSqlResult(sql);
        if(child != null && child.size() > 0){
          if (msg == null) {
            msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.dupCusConsLoc"));
          }
          MsgLocator locator = new MsgLocator("cusconsloc", "locId");
          locator.setRow(i);
          msg.getLocators().add(locator);
        }
      }
    }

    return msg;
  }
}
