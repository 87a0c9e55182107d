/*
 * Before a consignment order, delivery or return is saved, this code converts each footer row and
 * each charge or discount row from amt to domAmt at the header rate, rounded to two decimals. It
 * then removes the rounding difference so that the rows' domAmt values add up to the net amount
 * times the rate, rounded as a whole. calcOddAmt measures that difference and also writes the
 * header totals. The save check re-rounds rows up or down, charge and discount rows first and then
 * footer rows, each from the last row back, until calcOddAmt returns zero.
 */
package com.zaldator.erp.consign.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;

public class ConsignOddAmtEliminationChecker {

  /**
   * Only saves run this check, and only for the three consignment modules listed below. It always
   * returns null, so it never blocks a save; its only effect is on the domAmt values and header
   * totals it writes into the entity.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg calcOddAmtElimination(SeCurdParam param) {
    if (!(param instanceof SeSaveParam)) {
      return null;
    }
    String moduleType = param.getModule();
    if (MacUtil
      .isIn(moduleType, new String[]{"consignCo", "consignCdn",
        "consignCsr"})) {
      // The footer and discount table names come from the module's "mainFooter" and "mainDisc"
      // parameters, so this code does not hard-code which tables a module uses.
      String[] tableName = getFooterTableName(moduleType);
      SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
      SqlTable mainHeader = entity.getMainData();
      SqlTable mainFooter = entity.getData(tableName[0]);
      SqlTable aDisc = entity.getData(tableName[1]);
      // The exchange rate is taken from the first header row and used for every row of both
      // tables.
      double exRate = mainHeader.getDouble(1, "rate");
      if (mainFooter != null) {
        // The first pass rounds every row to the nearest value on its own, and the loop below
        // corrects what is left over. Either table may be absent, in which case it is skipped here
        // and counts as zero in calcOddAmt.
        for (int i = 1; i <= mainFooter.size(); i++) {
          mainFooter.setValue(i, "domAmt", MathLib.round(mainFooter.getDouble(i, "amt") * exRate, 2));
        }
      }
      if (aDisc != null) {
        for (int i = 1; i <= aDisc.size(); i++) {
          aDisc.setValue(i, "domAmt", MathLib.round(aDisc.getDouble(i, "amt") * exRate, 2));
        }
      }
      // Each pass recomputes the difference before touching each row and stops as soon as it
      // reaches zero. For example, two footer rows with amt 1.00 at rate 0.333 each get domAmt
      // 0.33, which totals 0.66 against a net of 0.67. That gives +0.01, so the last footer row is
      // re-rounded with roundCeil.
      while (calcOddAmt(mainHeader, mainFooter, aDisc,exRate) != 0) {
        double dust = calcOddAmt(mainHeader, mainFooter, aDisc,exRate);
        // Discounts are subtracted from the net, so to raise the total a discount row is
        // re-rounded with roundFloor and a charge row with roundCeil, and the reverse to lower it.
        // Each row's domAmt is recomputed from amt times the rate, not adjusted step by step.
        for (int i = aDisc == null ? 0 : aDisc.size(); i >= 1; i--) {
          dust = calcOddAmt(mainHeader, mainFooter, aDisc,exRate);
          if (dust == 0) {
            break;
          } else if (dust > 0) {
            if ("charge".equals(aDisc.getString(i, "c_d"))) {
              aDisc.setDouble(i, "domAmt", MathLib.roundCeil(aDisc.getDouble(i, "amt") * exRate, 2));
            } else {
              aDisc.setDouble(i, "domAmt", MathLib.roundFloor(aDisc.getDouble(i, "amt") * exRate, 2));
            }
          } else {
            if ("charge".equals(aDisc.getString(i, "c_d" ) )) {
              aDisc.setDouble(i, "domAmt", MathLib.roundFloor(aDisc.getDouble(i, "amt") * exRate, 2));
            } else {
              aDisc.setDouble(i, "domAmt", MathLib.roundCeil(aDisc.getDouble(i, "amt") * exRate, 2));
            }
          }
        }

        // Footer rows are adjusted only if the charge and discount rows did not already bring the
        // difference to zero. They are walked from the last row back in the same way.
        for (int j = mainFooter == null ? 0 : mainFooter.size(); j >= 1; j--) {
          dust = calcOddAmt(mainHeader, mainFooter, aDisc,exRate);
          if (dust == 0) {
            break;
          } else if (dust > 0) {
            mainFooter.setDouble(j, "domAmt", MathLib.roundCeil(mainFooter.getDouble(j, "amt") * exRate, 2));
          } else {
            mainFooter.setDouble(j, "domAmt", MathLib.roundFloor(mainFooter.getDouble(j, "amt") * exRate, 2));
          }
        }
      }
    }
    return null;
  }

  // return the odd amount, plus => domAmt needs to go up, minus => domAmt needs to go down
  private double calcOddAmt(SqlTable mainHeader, SqlTable mainFooter, SqlTable aDisc, double exRate) {
    // The method reads domAmt as it stands in both tables, so it must run after domAmt has been
    // set on every row.
    double oddAmtInDom ;
    double ttlCharge = 0, ttlDomCharge = 0, ttlDisc = 0, ttlDomDisc = 0, ttlFooterAmt = 0, ttlFooterDomAmt = 0,
      ttlAmtInDom = 0, ttlDomAmt = 0;
//  ttlAmtInDom = net amt * exRate, ttlDomAmt = net domAmt

    if (aDisc != null) {
      // Any row whose c_d is not "charge" is treated as a discount, and that includes rows where
      // c_d is empty.
      for (int i = 1; i <= aDisc.size(); i++) {
        if ("charge".equals(aDisc.getString(i, "c_d"))) {
          ttlCharge += aDisc.getDouble(i, "amt");
          ttlDomCharge += aDisc.getDouble(i, "domAmt");
        } else {
          ttlDisc += aDisc.getDouble(i, "amt");
          ttlDomDisc += aDisc.getDouble(i, "domAmt");
        }
      }
    }

    if (mainFooter != null) {
      for (int i = 1; i <= mainFooter.size(); i++) {
        ttlFooterAmt += mainFooter.getDouble(i, "amt");
        ttlFooterDomAmt += mainFooter.getDouble(i, "domAmt");
      }
    }

    // The net is rounded once as a whole, while ttlDomAmt sums values that were each rounded per
    // row. The gap between the two is the odd amount.
    ttlAmtInDom = MathLib.round((ttlFooterAmt + ttlCharge - ttlDisc) * exRate, 2);
    ttlDomAmt = MathLib.round(ttlFooterDomAmt + ttlDomCharge - ttlDomDisc, 2);

    // The header totals are rewritten on every call, so the values saved are the ones from the
    // last call in the loop. Fields the header lacks are skipped.
    if (mainHeader.isFieldExist("amt")) {
      mainHeader.setValue(1, "amt", MathLib.round(ttlFooterAmt + ttlCharge - ttlDisc, 2));
    }

    if (mainHeader.isFieldExist("ttlAmt")) {
      mainHeader.setValue(1, "ttlAmt", ttlFooterAmt);
    }

    if (mainHeader.isFieldExist("ttlDisc")) {
      mainHeader.setValue(1, "ttlDisc", ttlDisc );
    }

    if (mainHeader.isFieldExist("ttlCharge")) {
      mainHeader.setValue(1, "ttlCharge", ttlCharge );
    }

    // A positive result means the row domAmt values add up to less than the converted net, and a
    // negative result means they add up to more.
    oddAmtInDom = MathLib.round(ttlAmtInDom - ttlDomAmt, 2);
    return oddAmtInDom;
  }

  /**
   * If no module is registered under the given type, this returns two empty table names instead of
   * null.
   */
  private String[] getFooterTableName(String moduleType) {
    Module module = CawGlobal.getModule(moduleType);
    if (module != null) {
      return new String[]{module.getParam().get("mainFooter"),
        module.getParam().get("mainDisc")};
    }
    return new String[]{"", ""};
  }
}
