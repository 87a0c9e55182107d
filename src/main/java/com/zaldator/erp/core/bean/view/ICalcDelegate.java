/*
 * Serializable contract for two no-argument calculation hooks, calc_invamt and calc_adisc.
 */
package com.zaldator.erp.core.bean.view;

import java.io.Serializable;

public interface ICalcDelegate extends Serializable {

	void calc_invamt();

	void calc_adisc();
}
