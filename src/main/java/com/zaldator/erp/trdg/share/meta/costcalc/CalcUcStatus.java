/*
 * Mutable, serializable holder of three flags and two double values, all starting as false or
 * zero, with getters and setters and no other logic.
 */
package com.zaldator.erp.trdg.share.meta.costcalc;

import java.io.Serializable;

public class CalcUcStatus implements Serializable {

    private static final long serialVersionUID = 8364368612123157373L;

    boolean skipOther = false;
    boolean matchCheck = false;
    boolean setUc = false;
    double uc = 0d;
    double domUc = 0d;

    public boolean isSkipOther() {
        return skipOther;
    }

    public void setSkipOther(boolean skipOther) {
        this.skipOther = skipOther;
    }

    public boolean isMatchCheck() {
        return matchCheck;
    }

    public void setMatchCheck(boolean matchCheck) {
        this.matchCheck = matchCheck;
    }

    public boolean isSetUc() {
        return setUc;
    }

    /**
     * The setter for the setUc flag is named setSetUc so it stays apart from setUc(double), which
     * writes the uc value instead.
     */
    public void setSetUc(boolean setUc) {
        this.setUc = setUc;
    }

    public double getUc() {
        return uc;
    }

    public void setUc(double uc) {
        this.uc = uc;
    }

    public double getDomUc() {
        return domUc;
    }

    public void setDomUc(double domUc) {
        this.domUc = domUc;
    }
}
