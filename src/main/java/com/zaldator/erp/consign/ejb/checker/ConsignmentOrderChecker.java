/*
 * These checks run before a consignment order is saved. One recalculates the order amount from the
 * footer rows and the charge and discount rows. One rejects deposit, deposit rate and line
 * discount values that fall outside their allowed ranges. One rejects duplicate photo rows.
 */
package com.zaldator.erp.consign.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

public class ConsignmentOrderChecker {

  /**
   * The net amount is the sum of footer amounts, each rounded to the business entity's amount
   * decimals, plus charges minus discounts. Charge and discount rows with accId 0 are left out.
   * For example, footer rows of 100 and 50, a charge of 10 and a discount of 200 give -40. Because
   * that is negative, deposit and depoRate are set to 0, and amt is then set to -40.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg calAmt(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    SqlTable consigncot = entity.getData("consigncot");
    double totalamt = 0;
    double ttlCharge = 0;
    double ttlDiscount = 0;

    int amtDecimal = MacUtil.getAmtDecimal(mainData.getLong(1, "beId"));
    for (int i = 1; i <= consigncot.size(); i++) {
      totalamt += MathLib.round(consigncot.getDouble(i, "amt"),amtDecimal);
    }
    SqlTable consigncodisc = entity.getData("consigncodisc");
    for (int i = 1; i <= consigncodisc.size(); i++) {
      if (consigncodisc.getLong(i, "accId") != 0) {
        if ("charge".equals(consigncodisc.getString(i, "c_d"))) {
          ttlCharge += consigncodisc.getDouble(i, "amt");
        } else {
          ttlDiscount += consigncodisc.getDouble(i, "amt");
        }
      }
    }
    totalamt = MathLib.round(totalamt + ttlCharge - ttlDiscount, amtDecimal);
    if (totalamt < 0) {
      mainData.setValue(1, "deposit", 0);
      mainData.setValue(1, "depoRate", 0);
    }
    mainData.setValue(1, "amt", totalamt);
    return null;
  }

  /**
   * This check runs at order 90 and returns on the first failure. The rules are that the deposit
   * rate must be from 0 to 100, the deposit must not be negative, and each footer discount must be
   * from 0 to 100. The message text is the failing column's label, taken from the data dictionary.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 90)
  public CheckMsg validateValue(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    SqlTable consigncot = entity.getData("consigncot");
    String tableName = entity.getMainTableName();

    if (mainData.getDouble(1, "deporate") < 0 || mainData.getDouble(1, "deporate") > 100) {
      CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID,
          CawGlobal.getMess(CawGlobal.getDDTable(tableName).getColumn().get("deporate").getMess()));
      msg.setInfo_desc(
          CawGlobal.getMess(CawGlobal.getDDTable(tableName).getColumn().get("deporate").getMess()));
      return msg;
    }

    if (mainData.getDouble(1, "deposit") < 0) {
      CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, CawGlobal
          .getMess(CawGlobal.getDDTable(tableName).getColumn().get("deposit").getMess()));
      msg.setInfo_desc(CawGlobal
          .getMess(CawGlobal.getDDTable(tableName).getColumn().get("deposit").getMess()));
      return msg;
    }

    for (int i = 1; i <= consigncot.size(); i++) {
      if (consigncot.getDouble(i, "disc") < 0 || consigncot.getDouble(i, "disc") > 100) {
        CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID,
            CawGlobal.getMess(CawGlobal.getDDTable("consigncot").getColumn().get("disc").getMess()));
        msg.setInfo_desc(
            CawGlobal.getMess(CawGlobal.getDDTable("consigncot").getColumn().get("disc").getMess()));
        return msg;
      }
    }
    return null;
  }


  /**
   * A photo row counts as a duplicate when another row has the same footerKey and photoId pair;
   * the shared utility performs the actual comparison.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkDupPhoto(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable consigncophoto = entity.getData("consigncophoto");
    return ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), consigncophoto, "consigncophoto", "footerKey, photoId");
  }
}
