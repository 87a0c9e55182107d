/*
 * Declares the calculation hooks a transaction view offers for discounts, footer unit prices,
 * amounts and quantities, on top of ICalcDelegate, with access to an IMacCalculateHelper. The
 * refresh, catch-weight and calc_ttlcafcif hooks default to doing nothing, so implementors
 * override only those they need. Some shorter overloads forward to fuller ones with a fixed
 * argument.
 */
package com.zaldator.erp.trdg.bean.view;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.bean.view.ICalcDelegate;

public interface IMacCalcDelegate extends ICalcDelegate {
  IMacCalculateHelper getCalcHelper();

  void calc_update_adisc();

  void calc_a_adisc_amt(int rec);

  void calc_a_adisc_discrate(int rec);

  void efe_update_qup(int rec, SqlTable srcTable);

  void efe_update_qup(int rec, SqlTable srcTable, boolean quotation);

  void calc_a_mainfooter_up(int rec);

  void calc_a_mainfooter_disc(int rec, double disc);

  void calc_a_mainfooter_amt(int rec);

  @Deprecated
  void efe_mainfooter_up(int rec, SqlTable srcTable);

  void efe_mainfooter_up(boolean cif, int rec, SqlTable srcTable);

  @Deprecated
  void efe_mainfooter_up(int rec, SqlTable srcTable, boolean quotation);

  /**
   * Forwards to the five-argument overload with cif fixed to false.
   */
  default void efe_mainfooter_up(boolean showDesc, int rec, SqlTable srcTable, boolean quotation) {
    efe_mainfooter_up(false, showDesc, rec, srcTable, quotation);
  }

  void efe_mainfooter_up(boolean cif, boolean showDesc, int rec, SqlTable srcTable, boolean quotation);

  void efe_mainfooter_up(boolean cif, int rec, SqlTable srcTable, int srcRec, boolean quotation);

  void efe_mainfooter_desc(int rec, SqlTable srcTable);

  void calc_a_mainfooter_qty(int rec);

  void calc_a_mainfooter_lotnoOutQty(int rec);

  void calc_up_byUnit(int rec, long newUnitId, long oldUnitId);

  /**
   * Does nothing by default.
   */
  default void calc_ttlcafcif() {
  }

  default void refresh_price_qty_field(SqlTable footer, int rec) {
  }

  default void refresh_price_qty_field(SqlTable footer, int rec, String unitFieldName, String qtyFieldName, String dualUnitFieldName, String dualQtyFieldName) {
  }

  default void refresh_dual_qty_field(SqlTable footer, int rec) {
  }

  default void refresh_dual_qty_field(SqlTable footer, int rec, String unitFieldName, String qtyFieldName, String dualUnitFieldName, String dualQtyFieldName) {
  }

  default void refresh_catch_weight_dualUnit(SqlTable footer, int rec, SqlTable lotnos) {
  }

  default void refresh_catch_weight_unit(SqlTable footer, int rec, SqlTable lotnos) {
  }

  /**
   * Picks the field pair by unit kind: for example, isDualUnit true on footer row 3 calls the
   * six-argument form with "dualUnitId" and "dualQty", while false uses "unitId" and "qty".
   */
  default void calc_qty_a_unit(SqlTable footer, int rec, long oldUnitId, boolean isDualUnit) {
    if (isDualUnit)
      calc_qty_a_unit(footer, rec, oldUnitId, isDualUnit, "dualUnitId", "dualQty");
    else
      calc_qty_a_unit(footer, rec, oldUnitId, isDualUnit, "unitId", "qty");
  }

  /**
   * The default is empty, so the four-argument form has no effect unless this one is overridden.
   */
  default void calc_qty_a_unit(SqlTable footer, int rec, long oldUnitId, boolean isDualUnit, String unitFieldName, String qtyFieldName) {
  }
}
