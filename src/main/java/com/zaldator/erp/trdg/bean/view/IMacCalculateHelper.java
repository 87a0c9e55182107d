/*
 * Supplies a calculation delegate with the tables, module, decimal places, business entity and
 * column names it works on, plus a named variable store. The column-name getters default to fixed
 * main-table and footer names, which implementors can override for tables laid out differently.
 */
package com.zaldator.erp.trdg.bean.view;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.BuyXGetYUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.io.Serializable;

public interface IMacCalculateHelper extends Serializable {
  SqlTable getMainData();

  SqlTable getMainFooter();

  SqlTable getMainLotno();

  String getMTName();

  String getFTName();

  String getModule();

  void setVariable(String name, Serializable value);

  Serializable getVariable(String name);

  void calc_invamt();

  void calc_adisc();

  SqlTable getADisc();

  int getAmtDecimal();

  int getUpDecimal();

  int getQtyDecimal();
  
  /**
   * Dual-quantity decimals are looked up by business entity and module rather than declared by the
   * implementor.
   */
  default int getDualQtyDecimal() {
    return TradeUtil.getDualQtyDecimal(getBeId(), getModule());
  }
  
  Long getDomCurId();

  long getBeId();

  default String getInChargeQtyField() {
    // Returns qty1 only when the entity's enableBuyXGetY plugin setting is on and the module is
    // among BuyXGetYUtil's transaction modules; otherwise it returns qty.
    if (MacUtil.isBePluginSettingEnabled(getBeId(), "enableBuyXGetY") && MacUtil.isIn(getModule(), BuyXGetYUtil.getBgxyTran())) {
      return "qty1";
    }
    return "qty";
  }

  default String getFooterUpField() {
    return "up";
  }

  default String getFooterUcField() {
    return "uc";
  }

  default String getFooterProField() {
    return "proId";
  }

  default String getFooterUnitField() {
    return "unitId";
  }

  default String getMainDateField() {
    return "tDate";
  }

  default String getMainCurField() {
    return "curId";
  }

  default String getMainRateField() {
    return "rate";
  }

  default String getDualUnitField() {
    return "dualUnitId";
  }

  default String getDualQtyField() {
    return "dualQty";
  }

}
