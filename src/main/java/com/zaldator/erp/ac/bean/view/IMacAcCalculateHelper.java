/*
 * Calculation contract for account views: access to the main, deposit-application and settlement
 * tables, named view variables, and the net-amount and charge-discount recalculations.
 */
package com.zaldator.erp.ac.bean.view;

import com.zaldator.core.share.data.SqlTable;

import java.io.Serializable;

public interface IMacAcCalculateHelper extends Serializable {

    SqlTable getMainData();

    SqlTable getDepoApp();

    SqlTable getSettlement();

    String getMTName();

    String getModule();

    /**
     * Values must be Serializable, in line with the view-scoped beans that implement this.
     */
    void setVariable(String name, Serializable value);

    Serializable getVariable(String name);

    void calc_netAmt();

    void calc_chargeDiscount();

    int getAmtDecimal();

    Long getDomCurId();

    long getBeId();
}
