/*
 * Serializable holder that exposes a calculation helper to views.
 */
package com.zaldator.erp.ac.bean.view;

import java.io.Serializable;

public interface IMacAcCalcDelegate extends Serializable {
    IMacAcCalculateHelper getCalcHelper();
}
