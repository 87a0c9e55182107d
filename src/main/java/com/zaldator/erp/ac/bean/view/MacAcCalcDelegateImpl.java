/*
 * Plain IMacAcCalcDelegate that returns the helper given to its constructor; nothing else is done
 * with it.
 */
package com.zaldator.erp.ac.bean.view;

public class MacAcCalcDelegateImpl implements IMacAcCalcDelegate {


    private static final long serialVersionUID = 1L;
    protected IMacAcCalculateHelper calcHelper;

    public MacAcCalcDelegateImpl(IMacAcCalculateHelper calcHelper) {
        this.calcHelper = calcHelper;
    }

    public IMacAcCalculateHelper getCalcHelper() {
        return calcHelper;
    }
}
