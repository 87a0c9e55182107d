/*
 * Defines paired before_/after_ callbacks around trading calculation steps, among them the adisc
 * updates, unit price, discount, amount, quantity, description, lot-number out quantity, unit
 * change and ttlcafcif. Each receives the IMacCalculateHelper and, for row-level steps, a row
 * index. Every method is a no-op by default except the five-argument after_mainfooter_up, which
 * forwards to the deprecated four-argument overload. Because of that forward, an implementation
 * that overrides only the old signature still runs when the new one is called.
 */
package com.zaldator.erp.trdg.bean.decorator;

import com.zaldator.bean.view.ViewDecorator;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.trdg.bean.view.IMacCalculateHelper;

public interface ITradingCalcDecorator extends ViewDecorator {

    /* 需要的回调函数统一使用default方法，不使用的不需要实现 */
    default void before_update_adisc(IMacCalculateHelper calcHelper) {
    }

    default void after_update_adisc(IMacCalculateHelper calcHelper) {
    }

    default void before_a_adisc_amt(IMacCalculateHelper calcHelper, int rec) {
    }

    default void after_a_adisc_amt(IMacCalculateHelper calcHelper, int rec) {
    }

    default void before_a_adisc_discrate(IMacCalculateHelper calcHelper, int rec) {
    }

    default void after_a_adisc_discrate(IMacCalculateHelper calcHelper, int rec) {
    }

    default void before_update_qup(IMacCalculateHelper calcHelper, int rec, SqlTable srcTable, boolean must_update) {
    }

    default void after_update_qup(IMacCalculateHelper calcHelper, int rec, SqlTable srcTable, boolean must_update) {
    }

    default void before_a_mainfooter_up(IMacCalculateHelper calcHelper, int rec) {
    }

    default void after_a_mainfooter_up(IMacCalculateHelper calcHelper, int rec) {
    }

    default void before_a_mainfooter_disc(IMacCalculateHelper calcHelper, int rec, double inOldValue) {
    }

    default void after_a_mainfooter_disc(IMacCalculateHelper calcHelper, int rec, double inOldValue) {
    }

    default void before_a_mainfooter_amt(IMacCalculateHelper calcHelper, int rowIndex){
    }

    default void after_a_mainfooter_amt(IMacCalculateHelper calcHelper, int rowIndex) {
    }

    /**
     * srcTable and the fromUc flag are handed in unchanged; the before hook exists only in this
     * four-argument form, while the after hook also has a five-argument form that adds tarTable.
     */
    default void before_mainfooter_up(IMacCalculateHelper calcHelper, int rowIndex, SqlTable srcTable, boolean fromUc) {
    }

    /** @deprecated 请使用 @link ITradingCalcDecorator.after_mainfooter_up(IMacCalculateHelper calcHelper, int rowIndex, SqlTable srcTable, boolean fromUc, SqlTable tarTable)*/
    @Deprecated
    default void after_mainfooter_up(IMacCalculateHelper calcHelper, int rowIndex, SqlTable srcTable, boolean fromUc) {
    }

    /**
     * Drops tarTable when forwarding. An implementer that overrides this overload replaces the
     * forward, so the deprecated overload then runs only if that override calls it itself.
     */
    default void after_mainfooter_up(IMacCalculateHelper calcHelper, int rowIndex, SqlTable srcTable, boolean fromUc, SqlTable tarTable) {
        after_mainfooter_up(calcHelper, rowIndex, srcTable, fromUc);
    }

    default void before_mainfooter_desc(IMacCalculateHelper calcHelper, int rowIndex, SqlTable srcTable) {
    }

    default void after_mainfooter_desc(IMacCalculateHelper calcHelper, int rowIndex, SqlTable srcTable) {
    }

    default void before_a_mainfooter_qty(IMacCalculateHelper calcHelper, int rowIndex) {
    }

    default void after_a_mainfooter_qty(IMacCalculateHelper calcHelper, int rowIndex) {
    }

    default void before_a_mainfooter_lotnoOutQty(IMacCalculateHelper calcHelper, int rowIndex) {
    }

    default void after_a_mainfooter_lotnoOutQty(IMacCalculateHelper calcHelper, int rowIndex) {
    }

    default void before_up_byUnit(IMacCalculateHelper calcHelper, int rowIndex, long oldUnitId) {
    }

    default void after_up_byUnit(IMacCalculateHelper calcHelper, int rowIndex, long oldUnitId) {
    }

    /** 在 ttlcafcif 计算之前调用  */
    default void before_calc_ttlcafcif(IMacCalculateHelper calcHelper) {
    }

    /** 在 ttlcafcif 计算之后调用  */
    default void after_calc_ttlcafcif(IMacCalculateHelper calcHelper) {
    }
}
