/*
 * Keeps bank transaction rows consistent with their header and protects reconciled rows. Before a
 * save, each acbanktrant row is aligned to the header and its domestic amount is recomputed. A
 * later save check, at checkOrder 100, refuses any stored record that has a reconciled row and
 * clears reconciliation fields on new records. The delete check runs the same reconciled-row query
 * against the id being deleted.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

public class BankTranChecker {

  /** Copies bank and account from the header to each row and recalculates the domestic amount. */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
  public CheckMsg resetFooterFields(SeSaveParam param) {
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable acmainbanktran = entity.getMainData();
    long beId = acmainbanktran.getLong(1, "beId");
    SqlTable acbanktrant = entity.getData("acbanktrant");
    for (int i : acbanktrant) {
      acbanktrant.setValue(i, "bankId", acmainbanktran.getLong(1, "bankId"));
      acbanktrant.setValue(i, "accId", acmainbanktran.getLong(1, "accId"));
      // The product is rounded to the business entity's amount decimals. For example, amt 10 and
      // rate 0.12345 give 1.2345, which is stored as 1.23 if that precision is 2.
      double domAmt =
          MathLib.round(
              acbanktrant.getValueNum(i, "amt") * acbanktrant.getValueNum(i, "rate"),
              MacUtil.getAmtDecimal(beId));
      acbanktrant.setValue(i, "domAmt", domAmt);
    }
    // Always null, because this step only adjusts row data.
    return msg;
  }

  /** Blocks changes to saved records with reconciled rows; new records start unreconciled. */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 100, actionBreaker = true)
  public CheckMsg chkReconciled(SeSaveParam param) {
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable acmainbanktran = entity.getMainData();
    long id = acmainbanktran.getLong(1, "id");
    SqlTable acbanktrant = entity.getData("acbanktrant");
    // A positive id marks a stored record. The query reads reconciled rows from the database, not
    // from the submitted rows, so the save is refused even if the submitted rows were edited to
    // unreconciled.
    if (id > 0) {
      SqlTable acbanktrant_old =
          CawDs.getResult("select * from acbanktrant where hId = " + id + " and reconciled = 1;");
      if (acbanktrant_old != null && acbanktrant_old.size() > 0) {
        msg = CheckMsgLib.createMsg(CoreError.ASAVECHKERROR, "");
        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotModifyReconciledRecord"));
        return msg;
      }
    } else {
      // New records cannot arrive reconciled. For every row, the flag is cleared and the date is
      // set to the empty time.
      for (int i : acbanktrant) {
        acbanktrant.setValue(i, "reconciled", false);
        acbanktrant.setValue(i, "reconDate", DateLib.getEmptyTime());
      }
    }
    return msg;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 100, actionBreaker = true)
  public CheckMsg chkReconciledDelete(SeDeleteParam param) {
    CheckMsg msg = null;
    long id = param.getEntityId();
    SqlTable acbanktrant_old =
        CawDs.getResult("select * from acbanktrant where hId = " + id + " and reconciled = 1;");
    if (acbanktrant_old != null && acbanktrant_old.size() > 0) {
      msg = CheckMsgLib.createMsg(CoreError.ASAVECHKERROR, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteReconciledRecord"));
      return msg;
    }
    return msg;
  }
}
